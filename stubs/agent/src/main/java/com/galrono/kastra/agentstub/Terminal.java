/*
 * Stand-in for the Kastra node agent: terminal sessions. TerminalOpen starts /bin/sh on this machine
 * as the stand-in's own OS user (not TerminalOpen.user), without a pty, in a new temporary folder that
 * is its working directory and HOME (in place of TerminalOpen.home), with COLUMNS and LINES from the
 * size. Input bytes go to the shell's stdin; stdout and stderr come back as TerminalOutput data as the
 * shell writes them. Without a pty a resize changes nothing and is only logged. Close, an idle timeout
 * (TerminalOpen.idle_timeout_seconds without input) or a dropped connection end the shell and its
 * child processes; when the shell has ended, a TerminalOutput with closed and its exit code goes back
 * and the folder is deleted. A command for an unknown session answers closed with an error.
 */
package com.galrono.kastra.agentstub;

import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.Error;
import com.galrono.kastra.grpc.v1.TerminalCommand;
import com.galrono.kastra.grpc.v1.TerminalOpen;
import com.galrono.kastra.grpc.v1.TerminalOutput;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Terminal-Sitzungen des Stand-in-Agents: eine Shell je Sitzung. */
final class Terminal {

    /** Eine laufende Shell mit ihrem Ordner und der Frist für den Leerlauf. */
    private static final class Sitzung {
        final Process shell;
        final Path ordner;
        final int leerlaufSekunden;
        volatile ScheduledFuture<?> leerlauf;

        Sitzung(Process shell, Path ordner, int leerlaufSekunden) {
            this.shell = shell;
            this.ordner = ordner;
            this.leerlaufSekunden = leerlaufSekunden;
        }
    }

    private final Consumer<AgentMessage> senden;
    private final Map<String, Sitzung> sitzungen = new ConcurrentHashMap<>();
    private final ScheduledExecutorService takt = Executors.newSingleThreadScheduledExecutor();

    Terminal(Consumer<AgentMessage> senden) {
        this.senden = senden;
    }

    /** Ein TerminalCommand vom Panel. */
    void befehl(TerminalCommand c) {
        String id = c.getSessionId();
        if (c.hasOpen()) {
            oeffnen(id, c.getOpen());
            return;
        }
        Sitzung s = sitzungen.get(id);
        if (s == null) {
            antworten(TerminalOutput.newBuilder().setSessionId(id).setClosed(true).setError(Error.newBuilder()
                    .setCode("TERMINAL_FAILED").setMessage("Auf diesem Node läuft keine Terminal-Sitzung " + id + ".")));
            return;
        }
        switch (c.getActionCase()) {
            case INPUT -> {
                try {
                    s.shell.getOutputStream().write(c.getInput().toByteArray());
                    s.shell.getOutputStream().flush();
                } catch (IOException e) {
                    AgentStub.log("Terminal " + id + ": Eingabe nicht angenommen: " + e.getMessage());
                }
                fristSetzen(id, s);
            }
            case RESIZE -> AgentStub.log("Terminal " + id + ": Größe " + c.getResize().getCols() + "x"
                    + c.getResize().getRows() + " (ohne pty nicht weitergegeben)");
            case CLOSE -> beenden(s);
            default -> { }
        }
    }

    /** Beendet alle Shells, etwa wenn die Verbindung zum Panel abreißt. */
    void alleBeenden() {
        sitzungen.values().forEach(this::beenden);
    }

    private void oeffnen(String id, TerminalOpen o) {
        Path ordner = null;
        try {
            ordner = Files.createTempDirectory("kastra-terminal-");
            ProcessBuilder pb = new ProcessBuilder("/bin/sh").directory(ordner.toFile()).redirectErrorStream(true);
            pb.environment().put("HOME", ordner.toString());
            pb.environment().put("COLUMNS", String.valueOf(o.getCols()));
            pb.environment().put("LINES", String.valueOf(o.getRows()));
            Sitzung s = new Sitzung(pb.start(), ordner, o.getIdleTimeoutSeconds());
            sitzungen.put(id, s);
            fristSetzen(id, s);
            AgentStub.log("Terminal " + id + " geöffnet (für " + o.getUser() + ") in " + ordner);
            Thread.ofVirtual().start(() -> lesen(id, s));
        } catch (IOException e) {
            loeschen(ordner);
            antworten(TerminalOutput.newBuilder().setSessionId(id).setClosed(true).setError(Error.newBuilder()
                    .setCode("TERMINAL_FAILED").setMessage("Die Shell ließ sich nicht starten: " + e.getMessage())));
        }
    }

    /** Gibt die Ausgabe der Shell weiter, bis sie endet; dann closed mit dem Exit-Code. */
    private void lesen(String id, Sitzung s) {
        byte[] puffer = new byte[4096];
        try (InputStream aus = s.shell.getInputStream()) {
            int n;
            while ((n = aus.read(puffer)) > 0) {
                antworten(TerminalOutput.newBuilder().setSessionId(id).setData(ByteString.copyFrom(puffer, 0, n)));
            }
        } catch (IOException e) {
            // the shell was ended; the exit code below says how
        }
        int code;
        try {
            code = s.shell.waitFor();
        } catch (InterruptedException e) {
            code = -1;
        }
        sitzungen.remove(id, s);
        if (s.leerlauf != null) s.leerlauf.cancel(false);
        loeschen(s.ordner);
        AgentStub.log("Terminal " + id + " beendet, Exit-Code " + code);
        antworten(TerminalOutput.newBuilder().setSessionId(id).setClosed(true).setExitCode(code));
    }

    /** Jede Eingabe schiebt das Ende wegen Leerlaufs hinaus. */
    private void fristSetzen(String id, Sitzung s) {
        if (s.leerlaufSekunden <= 0) return;
        if (s.leerlauf != null) s.leerlauf.cancel(false);
        s.leerlauf = takt.schedule(() -> {
            AgentStub.log("Terminal " + id + ": " + s.leerlaufSekunden + " s ohne Eingabe, wird beendet");
            beenden(s);
        }, s.leerlaufSekunden, TimeUnit.SECONDS);
    }

    /** Beendet die Shell mit allem, was sie gestartet hat; lesen meldet dann das Ende. */
    private void beenden(Sitzung s) {
        s.shell.descendants().forEach(ProcessHandle::destroy);
        s.shell.destroy();
    }

    private void antworten(TerminalOutput.Builder o) {
        senden.accept(AgentMessage.newBuilder().setTerminal(o).build());
    }

    private static void loeschen(Path ordner) {
        if (ordner == null) return;
        try (Stream<Path> alle = Files.walk(ordner)) {
            alle.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            AgentStub.log("Ordner " + ordner + " nicht gelöscht: " + e.getMessage());
        }
    }
}
