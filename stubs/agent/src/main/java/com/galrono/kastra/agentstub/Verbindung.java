/*
 * Stand-in for the Kastra node agent: the Connect stream. Opens an mTLS channel with agent.crt,
 * agent.key and ca.crt from the state directory, sends Hello (server id, version, facts, applied
 * generation) and then a heartbeat every few seconds. ApplyState is compared with the applied files
 * and answered with an ApplyResult (a dry run changes nothing; hand-made changes a rollout put right
 * go out as a corrected DriftReport), RunCommand goes to the command
 * table, TerminalCommand to the terminal sessions; all are worked off one at a time in arrival
 * order. When the stream ends, its terminal sessions end and it reconnects after a pause, and so
 * keeps trying while the panel is down or the node is disabled.
 */
package com.galrono.kastra.agentstub;

import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.AgentServiceGrpc;
import com.galrono.kastra.grpc.v1.ApplyResult;
import com.galrono.kastra.grpc.v1.ApplyState;
import com.galrono.kastra.grpc.v1.CommandResult;
import com.galrono.kastra.grpc.v1.DriftItem;
import com.galrono.kastra.grpc.v1.DriftReport;
import com.galrono.kastra.grpc.v1.Error;
import com.galrono.kastra.grpc.v1.Hello;
import com.galrono.kastra.grpc.v1.LogChunk;
import com.galrono.kastra.grpc.v1.LogLine;
import com.galrono.kastra.grpc.v1.ServerMessage;
import com.google.protobuf.Timestamp;

import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.TlsChannelCredentials;
import io.grpc.stub.StreamObserver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Der dauerhafte Connect-Strom zum Panel. */
final class Verbindung {

    private final Path stateDir;
    private final String server;
    private final int heartbeatSekunden;
    private final ScheduledExecutorService takt = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService arbeit = Executors.newSingleThreadExecutor();

    private Zustand zustand;
    private Befehle befehle;
    private final Terminal terminal = new Terminal(this::senden);
    private StreamObserver<AgentMessage> hin;

    Verbindung(Path stateDir, String server, int heartbeatSekunden) {
        this.stateDir = stateDir;
        this.server = server;
        this.heartbeatSekunden = heartbeatSekunden;
    }

    void laufen() throws Exception {
        if (!Files.exists(stateDir.resolve("agent.crt"))) {
            System.err.println("In " + stateDir + " liegt keine Anmeldung; zuerst enroll aufrufen.");
            System.exit(1);
        }
        zustand = new Zustand(stateDir);
        befehle = new Befehle(zustand, this::senden);
        long serverId = Long.parseLong(Files.readString(stateDir.resolve("server-id")).trim());
        String hostname = Files.readString(stateDir.resolve("hostname")).trim();
        while (true) {
            Status ende = einmal(serverId, hostname);
            // Refused (e.g. disabled) nodes retry less often.
            int pause = ende.getCode() == Status.Code.PERMISSION_DENIED ? 30 : 5;
            AgentStub.log("Verbindung beendet: " + ende.getCode()
                    + (ende.getDescription() == null ? "" : " – " + ende.getDescription())
                    + "; neuer Versuch in " + pause + " s");
            Thread.sleep(pause * 1000L);
        }
    }

    /** Eine Verbindung, bis sie endet; liefert den Status, mit dem sie endete. */
    private Status einmal(long serverId, String hostname) throws Exception {
        TlsChannelCredentials creds = (TlsChannelCredentials) TlsChannelCredentials.newBuilder()
                .keyManager(stateDir.resolve("agent.crt").toFile(), stateDir.resolve("agent.key").toFile())
                .trustManager(stateDir.resolve("ca.crt").toFile())
                .build();
        ManagedChannel kanal = Grpc.newChannelBuilder(server, creds)
                .keepAliveTime(30, TimeUnit.SECONDS)
                .build();
        CountDownLatch fertig = new CountDownLatch(1);
        Status[] ende = {Status.OK};
        ScheduledFuture<?> herzschlag = null;
        try {
            hin = AgentServiceGrpc.newStub(kanal).connect(new StreamObserver<>() {
                @Override
                public void onNext(ServerMessage m) {
                    arbeit.execute(() -> verarbeiten(m));
                }

                @Override
                public void onError(Throwable t) {
                    ende[0] = Status.fromThrowable(t);
                    fertig.countDown();
                }

                @Override
                public void onCompleted() {
                    fertig.countDown();
                }
            });
            senden(AgentMessage.newBuilder().setHello(Hello.newBuilder()
                    .setServerId(serverId)
                    .setAgentVersion(Fakten.VERSION)
                    .setFacts(Fakten.lesen(hostname, zustand.stateDir()))
                    .setAppliedGeneration(zustand.generation())).build());
            AgentStub.log("Verbunden mit " + server + " als Node " + serverId + ", angewandte Generation "
                    + zustand.generation());
            herzschlag = takt.scheduleAtFixedRate(
                    () -> senden(AgentMessage.newBuilder().setHeartbeat(Fakten.heartbeat()).build()),
                    heartbeatSekunden, heartbeatSekunden, TimeUnit.SECONDS);
            fertig.await();
        } finally {
            if (herzschlag != null) herzschlag.cancel(false);
            terminal.alleBeenden();
            kanal.shutdownNow();
        }
        return ende[0];
    }

    private synchronized void senden(AgentMessage m) {
        try {
            hin.onNext(m);
        } catch (RuntimeException e) {
            AgentStub.log("Senden fehlgeschlagen: " + e.getMessage());
        }
    }

    private void verarbeiten(ServerMessage m) {
        switch (m.getPayloadCase()) {
            case APPLY_STATE -> anwenden(m.getApplyState());
            case RUN_COMMAND -> {
                CommandResult r = befehle.ausfuehren(m.getRunCommand());
                AgentStub.log("Befehl " + m.getRunCommand().getType() + " -> "
                        + (r.getSuccess() ? "ok" : r.getError().getCode() + ": " + r.getError().getMessage()));
                senden(AgentMessage.newBuilder().setResult(r).build());
            }
            // Commands here finish at once, so there is nothing left to cancel.
            case CANCEL -> AgentStub.log("Abbruch für " + m.getCancel().getCommandId() + " (nichts mehr offen)");
            case PING -> { }
            case TERMINAL -> terminal.befehl(m.getTerminal());
            default -> AgentStub.log("Nachricht " + m.getPayloadCase() + " wird von diesem Agent nicht unterstützt");
        }
    }

    private void anwenden(ApplyState a) {
        CommandResult.Builder r = CommandResult.newBuilder().setCommandId(a.getCommandId());
        try {
            List<DriftItem> abweichend = a.getDryRun() ? List.of() : zustand.abweichungen();
            ApplyResult ergebnis = zustand.anwenden(a.getState(), a.getDryRun());
            // Von Hand geänderte Dateien, die der Rollout überschrieben oder entfernt hat, meldet er als zurückgesetzt.
            List<DriftItem> zurueck = abweichend.stream().filter(i -> ergebnis.getWrittenPathsList().contains(i.getPath())
                    || ergebnis.getRemovedPathsList().contains(i.getPath())).toList();
            if (!zurueck.isEmpty()) {
                senden(AgentMessage.newBuilder().setDrift(DriftReport.newBuilder().setCorrected(true).addAllItems(zurueck)
                        .setDetectedAt(Timestamp.newBuilder().setSeconds(Instant.now().getEpochSecond()))).build());
            }
            r.setSuccess(true).setApply(ergebnis);
            AgentStub.log((a.getDryRun() ? "Probelauf" : "Zustand") + " Generation " + a.getState().getGeneration()
                    + ": " + (ergebnis.getChanged() ? ergebnis.getWrittenPathsCount() + " geschrieben, "
                    + ergebnis.getRemovedPathsCount() + " entfernt" : "keine Änderung"));
            // Was geschrieben und entfernt wurde, geht als Protokoll in den Job des Rollouts.
            if (!a.getDryRun()) {
                LogChunk.Builder zeilen = LogChunk.newBuilder().setCommandId(a.getCommandId()).setFinal(true);
                ergebnis.getWrittenPathsList().forEach(p -> zeilen.addLines(LogLine.newBuilder().setText("geschrieben: " + p)));
                ergebnis.getRemovedPathsList().forEach(p -> zeilen.addLines(LogLine.newBuilder().setText("entfernt: " + p)));
                zeilen.addLines(LogLine.newBuilder().setText("Generation " + a.getState().getGeneration() + " angewandt"));
                senden(AgentMessage.newBuilder().setLog(zeilen).build());
            }
        } catch (Exception e) {
            r.setSuccess(false).setError(Error.newBuilder().setCode("INTERNAL_ERROR")
                    .setMessage("Der Zustand ließ sich nicht anwenden: " + e.getMessage()));
        }
        senden(AgentMessage.newBuilder().setResult(r.setFinishedAt(
                Timestamp.newBuilder().setSeconds(Instant.now().getEpochSecond()))).build());
    }
}
