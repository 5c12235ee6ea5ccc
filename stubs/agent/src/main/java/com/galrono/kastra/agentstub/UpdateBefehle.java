/*
 * Stand-in handler for COMMAND_AGENT_UPDATE (a rollout step of a Kastra update): notes args version
 * as the version this node was updated to, in <state-dir>/agent-update.txt, reports it in fresh facts (as
 * the restarted agent would) and answers it with the version it replaced.
 */
package com.galrono.kastra.agentstub;

import static com.galrono.kastra.agentstub.Befehle.json;
import static com.galrono.kastra.agentstub.Befehle.pflicht;

import com.galrono.kastra.grpc.v1.AgentMessage;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.grpc.v1.RunCommand;
import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

/** Update-Befehl des Stand-in-Agents. */
final class UpdateBefehle {

    private final Zustand zustand;
    private final Consumer<AgentMessage> melden;

    UpdateBefehle(Zustand zustand, Consumer<AgentMessage> melden) {
        this.zustand = zustand;
        this.melden = melden;
    }

    void eintragen(Map<CommandType, Befehle.Handler> tabelle) {
        tabelle.put(CommandType.COMMAND_AGENT_UPDATE, this::aktualisieren);
    }

    private ByteString aktualisieren(RunCommand c) throws Exception {
        String version = pflicht(c, "version");
        Path datei = zustand.stateDir().resolve("agent-update.txt");
        String vorher = Files.exists(datei) ? Files.readString(datei).strip() : Fakten.VERSION;
        Files.writeString(datei, version + "\n");
        String hostname = Files.readString(zustand.stateDir().resolve("hostname")).trim();
        melden.accept(AgentMessage.newBuilder().setFacts(Fakten.lesen(hostname, zustand.stateDir()).toBuilder()
                .setAgentVersion(version)).build());
        JsonObject o = new JsonObject();
        o.addProperty("vorher", vorher);
        o.addProperty("version", version);
        return json(o);
    }
}
