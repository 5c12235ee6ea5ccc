/*
 * Moves a mail domain and its mailboxes to another node. The service lists candidate target nodes
 * and runs a read-only preflight: it collects facts from the repositories, the agent registry and
 * the backup service into a MailMoveVorpruefung.Lage and lets that class judge them. Only if no
 * check is an ERROR does it create the move record through MailMoveState, write an audit entry and
 * pass the move id to MailMoveExecutor. All per-move state is persisted by MailMoveState.
 * Releasing the source is a separate, later call, allowed only once the move has ended as
 * SUCCEEDED or FAILED.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.AgentRegistry;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.MailMove;
import com.galrono.kastra.domain.Mailbox;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.StorageTarget;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.DnsZoneRepository;
import com.galrono.kastra.repo.MailArchivRepository;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailboxRepository;
import com.galrono.kastra.repo.ServerRepository;
import com.galrono.kastra.security.CurrentUser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Der Umzug einer Maildomain mit ihren Postf&auml;chern auf einen anderen Node.
 *
 * <p>Bis zu {@link #quelleFreigeben} bleibt die Quelle unangetastet.</p>
 */
@Service
public class MailMoveService {

    private final MailDomainRepository mailDomains;
    private final MailboxRepository mailboxes;
    private final MailArchivRepository archive;
    private final ServerRepository servers;
    private final DnsZoneRepository zones;
    private final AgentRegistry agents;
    private final BackupService backups;
    private final MailMoveState state;
    private final MailMoveExecutor executor;
    private final CurrentUser currentUser;
    private final ObjectProvider<MailMoveService> self;

    /**
     * One SecureRandom instance serves every call of anlegen, for both the repository name suffix
     * and the repository password.
     */
    private final SecureRandom zufall = new SecureRandom();

    public MailMoveService(MailDomainRepository mailDomains, MailboxRepository mailboxes,
                           MailArchivRepository archive, ServerRepository servers,
                           DnsZoneRepository zones, AgentRegistry agents,
                           BackupService backups, MailMoveState state,
                           MailMoveExecutor executor, CurrentUser currentUser,
                           ObjectProvider<MailMoveService> self) {
        this.mailDomains = mailDomains;
        this.mailboxes = mailboxes;
        this.archive = archive;
        this.servers = servers;
        this.zones = zones;
        this.agents = agents;
        this.backups = backups;
        this.state = state;
        this.executor = executor;
        this.currentUser = currentUser;
        this.self = self;
    }

    /** Ein Node, auf den die Postf&auml;cher ziehen k&ouml;nnen. */
    public record Ziel(long id, String hostname, String mailname, boolean vorschlag, boolean mailserverAn, boolean verbunden) {}

    /**
     * Die Nodes, auf die {@code mailDomainId} ziehen kann: jeder mit der Rolle
     * {@code mail} au&szlig;er jenem, auf dem sie schon liegt. Der Node der
     * Subscription steht als Vorschlag vorn.
     */
    @Transactional(readOnly = true)
    public List<Ziel> ziele(long mailDomainId) {
        MailDomain md = require(mailDomainId);
        // Null when the domain sits on no node. s.getId().equals(null) is then false, so no node
        // is excluded as the current one.
        Long hier = md.getServer() == null ? null : md.getServer().getId();
        // Set only when the subscription and its server both exist. Only this node gets vorschlag
        // = true.
        Long subNode = md.getSubscription() != null && md.getSubscription().getServer() != null
            ? md.getSubscription().getServer().getId() : null;
        List<Ziel> out = new ArrayList<>();
        for (Server s : servers.findAll()) {
            // Skips the current node and any node whose role list is null or lacks "mail".
            // Disabled or offline mail nodes are still listed, with their flags, and vorpruefen
            // reports them as errors.
            if (s.getId().equals(hier) || s.getRoles() == null || !s.getRoles().contains("mail")) {
                continue;
            }
            out.add(new Ziel(s.getId(), s.getHostname(), MailMoveNachsendung.mailname(s),
                s.getId().equals(subNode), s.isMailEnabled(), agents.isOnline(s.getId())));
        }
        // Boolean sorts false before true, so reversed() puts the suggested node first; the rest
        // follow by hostname, ignoring case. Example: beta (vorschlag), gamma, Alpha gives beta,
        // Alpha, gamma.
        out.sort(java.util.Comparator.comparing(Ziel::vorschlag).reversed()
            .thenComparing(Ziel::hostname, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Die Vorpr&uuml;fung des Umzugs von {@code mailDomainId} nach {@code zielId}. */
    @Transactional(readOnly = true)
    public List<MoveService.Check> vorpruefen(long mailDomainId, Long zielId) {
        MailDomain md = require(mailDomainId);
        // A domain on no node yields a single ERROR check and nothing else is examined, so starten
        // stops on blockiert.
        if (md.getServer() == null) {
            return List.of(MoveService.Check.error("Quelle",
                "Die Maildomain " + md.getName() + " liegt auf keinem Node; es gibt "
                    + "nichts umzuziehen."));
        }
        Server quelle = md.getServer();
        // A null zielId passes through, and pruefen then returns only the "Ziel" error. An unknown
        // id throws NOT_FOUND instead of producing a check.
        Server ziel = zielId == null ? null
            : servers.findById(zielId).orElseThrow(
                () -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Node gibt es nicht."));
        // Sums the used bytes of all mailboxes, counting a null value as zero. Example: 3 GiB, 2
        // GiB and null give 5 GiB.
        long belegt = 0L;
        for (Mailbox b : mailboxes.findByMailDomainIdOrderByLocalPart(md.getId())) {
            belegt += b.getBelegtBytes() == null ? 0L : b.getBelegtBytes();
        }
        // The storage comparison runs only when a target is known. A missing backup storage on
        // either side is passed on as null.
        MoveService.Check speicher = ziel == null ? null
            : DomainMoveVorpruefung.speicher(quelle.getHostname(),
                backups.speicherVon(quelle.getId()).orElse(null),
                ziel.getHostname(), backups.speicherVon(ziel.getId()).orElse(null));
        // Lage is built positionally, so this argument order must match the record's components.
        // Target flags default to false without a target. The zone lookup uses the canonical form
        // of the domain name.
        return MailMoveVorpruefung.pruefen(new MailMoveVorpruefung.Lage(md.getName(),
            quelle.getId(), quelle.getHostname(), agents.isOnline(quelle.getId()),
            ziel == null ? null : ziel.getId(),
            ziel == null ? null : ziel.getHostname(),
            ziel != null && ziel.getRoles() != null && ziel.getRoles().contains("mail"),
            ziel != null && ziel.isMailEnabled(),
            ziel != null && agents.isOnline(ziel.getId()),
            ziel == null ? null : ziel.getDiskFreeBytes(),
            belegt, archive.findByMailDomainId(md.getId()).isPresent(),
            state.offen(md.getId()), speicher,
            zones.findByName(DnsService.canonical(md.getName())).isPresent(),
            MailMoveNachsendung.mailname(ziel)));
    }

    /**
     * Startet den Umzug und &uuml;bergibt an den Executor.
     */
    public MailMove starten(long mailDomainId, Long zielId) {
        // Rejected before the preflight and attached to the form field serverId, so no repository
        // work happens.
        if (zielId == null) {
            throw KastraException.of(ErrorCode.VALIDATION_FAILED)
                .field("serverId", "Bitte einen Ziel-Node w\u00e4hlen.");
        }
        // &Uuml;ber den Proxy, damit @Transactional der Vorpr&uuml;fung greift.
        List<MoveService.Check> checks = self.getObject().vorpruefen(mailDomainId, zielId);
        if (MailMoveVorpruefung.blockiert(checks)) {
            // Chooses MAIL_MOVE_IN_PROGRESS only if the errors include the check named exactly
            // "Laufender Umzug", so that name must stay in sync with MailMoveVorpruefung.
            boolean laufend = checks.stream().anyMatch(c -> "ERROR".equals(c.severity())
                && "Laufender Umzug".equals(c.name()));
            // The detail joins only ERROR checks, one "name: message" per line; warnings and OK
            // lines are left out.
            throw KastraException.of(laufend ? ErrorCode.MAIL_MOVE_IN_PROGRESS
                    : ErrorCode.MAIL_MOVE_PREFLIGHT_FAILED)
                .hint("Behebe die Punkte der Vorpr\u00fcfung und starte den Umzug erneut.")
                .detail(String.join("\n", checks.stream()
                    .filter(c -> "ERROR".equals(c.severity()))
                    .map(c -> c.name() + ": " + c.message()).toList()));
        }
        // The source node is read again while the record is created, not taken from the preflight.
        MailMove m = anlegen(mailDomainId, zielId);
        // Audited after creation, with hostnames resolved from the ids stored on the record; a
        // server that no longer exists shows as null.
        state.protokollieren(m.getId(), currentUser.userIdOrNull(),
            currentUser.usernameOrSystem(), "MAIL_MOVE", "OK",
            "zieht von " + hostname(m.getSourceServerId())
                + " nach " + hostname(m.getTargetServerId()));
        // Only the id is handed over. The returned m is the record as it was created, without any
        // later changes made by the executor.
        executor.run(m.getId());
        return m;
    }

    /**
     * Six random bytes become a 12-character hex suffix for the repository name; 24 bytes become a
     * 48-character hex password. Both are stored on the move record.
     */
    private MailMove anlegen(long mailDomainId, long zielId) {
        byte[] b = new byte[6];
        zufall.nextBytes(b);
        String repository = "domain-umzug-mail-" + HexFormat.of().formatHex(b);
        byte[] p = new byte[24];
        zufall.nextBytes(p);
        return state.anlegen(mailDomainId, zielId, repository,
            HexFormat.of().formatHex(p), currentUser.userIdOrNull());
    }

    /**
     * Gibt die Quelle eines beendeten Umzugs frei.
     */
    public MailMove quelleFreigeben(long moveId) {
        MailMove m = state.umzug(moveId);
        // Only the end states SUCCEEDED and FAILED allow release; any other status, such as
        // RUNNING, throws CONFLICT and changes nothing.
        if (!"SUCCEEDED".equals(m.getStatus()) && !"FAILED".equals(m.getStatus())) {
            throw KastraException.of(ErrorCode.CONFLICT,
                "Der Umzug l\u00e4uft noch. Es wurde nichts freigegeben.")
                .hint("Solange er l\u00e4uft, ist das alte Maildir der einzige "
                    + "vollst\u00e4ndige Stand.");
        }
        // A second release returns the record unchanged, so repeated calls are harmless.
        if (m.isSourceCleaned()) {
            return m; // doppelte Freigabe ist kein Fehler
        }
        executor.freigeben(moveId);
        // Reloaded after the executor has run, so the caller sees the fields it changed, such as
        // sourceCleaned.
        return state.umzug(moveId);
    }

    public MailMove umzug(long moveId) {
        return state.umzug(moveId);
    }

    public List<MailMove> verlauf(long mailDomainId) {
        return state.verlauf(mailDomainId);
    }

    @Transactional(readOnly = true)
    public String hostname(Long serverId) {
        // Null for a null id and for an id with no server, never an exception.
        return serverId == null ? null
            : servers.findById(serverId).map(Server::getHostname).orElse(null);
    }

    /**
     * Shared lookup for ziele and vorpruefen; an unknown id ends both with NOT_FOUND.
     */
    private MailDomain require(long id) {
        return mailDomains.findById(id).orElseThrow(
            () -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
    }
}
