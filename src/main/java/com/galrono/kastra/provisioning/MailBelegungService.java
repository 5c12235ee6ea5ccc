/*
 * Collects mailbox usage from mail nodes and writes it into the mailboxes. On a timer, and only on
 * the leading instance, each online mail-enabled server is sent a usage command. The JSON reply is
 * read as lowercase address to bytes, and each node's mailboxes are updated in one transaction per
 * node. A mailbox missing from the reply is set to 0, and only changed values are written. Reading
 * and writing go through the self proxy so their transactional settings apply.
 */
package com.galrono.kastra.provisioning;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.cluster.Leadership;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.ServerRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holt die Postfachbelegung von den Mail-Nodes und traegt sie in die
 * Mailboxen ein.
 */
@Service
public class MailBelegungService {

    private static final Logger log = LoggerFactory.getLogger(MailBelegungService.class);

    /** Zeitlimit eines Aufrufs in Sekunden. */
    private static final int ZEITLIMIT_SEKUNDEN = 120;

    private final ApplyService apply;
    private final MailboxRepository mailboxes;
    private final ServerRepository servers;
    private final AgentRegistry registry;
    private final Leadership leadership;
    private final ObjectProvider<MailBelegungService> self;
    private final ObjectMapper json = new ObjectMapper();

    public MailBelegungService(ApplyService apply, MailboxRepository mailboxes,
                               ServerRepository servers, AgentRegistry registry,
                               Leadership leadership, ObjectProvider<MailBelegungService> self) {
        this.apply = apply;
        this.mailboxes = mailboxes;
        this.servers = servers;
        this.registry = registry;
        this.leadership = leadership;
        this.self = self;
    }

    /**
     * Misst alle 30 Minuten (zur Minute 11 und 41) auf jedem verbundenen
     * Mail-Node. Laeuft nur auf der Fuehrung.
     */
    @Scheduled(cron = "0 11/30 * * * *")
    public void messenAlle() {
        // Other instances return at once, so each run measures once across the cluster.
        if (!leadership.istFuehrung()) return;
        // The node list is read in its own read-only transaction. Each measurement then runs
        // outside it, so a slow node does not hold that transaction open.
        for (Long serverId : self.getObject().mailNodes()) {
            // Offline nodes are skipped without a warning and are tried again on the next run.
            if (!registry.isOnline(serverId)) continue;
            try {
                // A failure on one node is caught per node, so the remaining nodes are still
                // measured.
                messen(serverId);
            } catch (RuntimeException e) {
                // Der naechste Durchlauf probiert es wieder.
                log.warn("Belegung der Postfaecher von Node {} nicht gelesen: {}", serverId, e.toString());
            }
        }
    }

    /** Die Mail-Nodes, in eigener Lesetransaktion. */
    @Transactional(readOnly = true)
    public List<Long> mailNodes() {
        return servers.findAll().stream().filter(Server::isMailEnabled).map(Server::getId).toList();
    }

    /**
     * Blocks for up to ZEITLIMIT_SEKUNDEN (120) seconds waiting for the node. The count returned
     * is the number of mailboxes checked, not the number changed.
     */
    public int messen(long serverId) {
        // Der Payload ist der JSON-Text der Belegung.
        String antwort = apply.run(serverId, CommandType.COMMAND_MAIL_BELEGUNG,
                Map.of(), ZEITLIMIT_SEKUNDEN).getPayload().toStringUtf8();
        return self.getObject().eintragen(serverId, lesen(antwort));
    }

    /** Adresse (klein) -> Bytes. Ein Postfach ohne Eintrag liegt leer auf dem Node. */
    Map<String, Long> lesen(String antwort) {
        Map<String, Long> out = new HashMap<>();
        try {
            // An empty reply is read as an empty object, which sets every mailbox on that node to
            // 0.
            JsonNode n = json.readTree(antwort.isEmpty() ? "{}" : antwort);
            n.fields().forEachRemaining(e ->
                    out.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().asLong()));
            return out;
        } catch (Exception e) {
            // Any parse failure becomes MAIL_BELEGUNG_FAILED carrying the raw reply, and nothing
            // is written for that node.
            throw KastraException.of(ErrorCode.MAIL_BELEGUNG_FAILED).detail(antwort).cause(e);
        }
    }

    /**
     * Traegt die Belegung ein und gibt die Zahl der geprueften Postfaecher zurueck.
     * Ein Postfach, das die Messung nicht meldet, bekommt 0.
     */
    @Transactional
    public int eintragen(long serverId, Map<String, Long> belegung) {
        // The rows are the mailboxes of this node as the repository lists them; every row is
        // checked against the measurement.
        List<MailboxRepository.BelegungZeile> zeilen = mailboxes.belegungJeNode(serverId);
        for (MailboxRepository.BelegungZeile z : zeilen) {
            Long neu = neueBelegung(z.getLocalPart(), z.getDomain(),
                    z.getBelegtBytes(), belegung);
            // Only changed values are written, so an unchanged mailbox causes no update.
            if (neu != null) {
                mailboxes.belegungSetzen(z.getId(), neu);
            }
        }
        return zeilen.size();
    }

    /**
     * Die neue Belegung einer Zeile, oder {@code null}, wenn sie sich nicht
     * geaendert hat. Fehlt die Adresse in der Messung, gilt 0.
     */
    static Long neueBelegung(String localPart, String domain, Long bisher,
            Map<String, Long> belegung) {
        // Lowercased the same way as the keys in lesen, so case differences between stored address
        // and reply do not count as missing.
        String adresse = (localPart + "@" + domain).toLowerCase(Locale.ROOT);
        long neu = belegung.getOrDefault(adresse, 0L);
        // The comparison is numeric after unboxing. For example, a stored 1024 and a measured 1024
        // give null, while a stored null and a missing address give 0, which is then written.
        return (bisher == null || bisher != neu) ? neu : null;
    }
}
