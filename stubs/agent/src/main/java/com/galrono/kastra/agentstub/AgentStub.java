/*
 * Stand-in for the Kastra node agent (kastra-agent): command line entry point.
 *
 *   enroll --token T [--server localhost:8445] [--hostname H] [--state-dir DIR] [--ca-fingerprint FP]
 *   run    [--server localhost:8444] [--state-dir DIR] [--heartbeat-seconds 15]
 *
 * enroll creates a key pair and CSR, redeems the bootstrap token on the panel's enroll port and
 * stores certificate, key and CA in the state directory; run opens the mTLS Connect stream with
 * those files and keeps it open, reconnecting when it drops. The state directory defaults to
 * ./agent-state.
 */
package com.galrono.kastra.agentstub;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Stand-in für den Node-Agent: Aufruf von der Kommandozeile. */
public final class AgentStub {

    private AgentStub() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !(args[0].equals("enroll") || args[0].equals("run"))) {
            hilfe();
            System.exit(2);
        }
        Map<String, String> o = optionen(args);
        Path stateDir = Path.of(o.getOrDefault("state-dir", "agent-state"));
        if (args[0].equals("enroll")) {
            String token = o.get("token");
            if (token == null) {
                hilfe();
                System.exit(2);
            }
            int rc = new Anmeldung(stateDir).anmelden(token, o.getOrDefault("server", "localhost:8445"),
                    o.get("hostname"), o.get("ca-fingerprint"));
            System.exit(rc);
        } else {
            new Verbindung(stateDir, o.getOrDefault("server", "localhost:8444"),
                    Integer.parseInt(o.getOrDefault("heartbeat-seconds", "15"))).laufen();
        }
    }

    private static Map<String, String> optionen(String[] args) {
        Map<String, String> o = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith("--") || i + 1 >= args.length) {
                System.err.println("Unerwartetes Argument: " + args[i]);
                hilfe();
                System.exit(2);
            }
            o.put(args[i].substring(2), args[++i]);
        }
        return o;
    }

    private static void hilfe() {
        System.err.println("""
                Stand-in für kastra-agent
                  enroll --token T [--server localhost:8445] [--hostname H] [--state-dir DIR] [--ca-fingerprint FP]
                  run    [--server localhost:8444] [--state-dir DIR] [--heartbeat-seconds 15]""");
    }

    static void log(String text) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + text);
        System.out.flush();
    }
}
