/*
 * Holds every database read and write of a mail move. Reads run read-only. anlegen joins the
 * caller's transaction, while each step write (job, phase, done step, snapshot, switch, end,
 * release, audit) commits in its own REQUIRES_NEW transaction, so recorded progress survives a
 * failure later in the caller's work. umstellen and zurueckstellen are the only methods that
 * change which node a MailDomain points to. Most step setters ignore an unknown move id; umstellen
 * and zurueckstellen throw NOT_FOUND.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.audit.AuditService;
import com.galrono.kastra.domain.MailDomain;
import com.galrono.kastra.domain.MailMove;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.repo.MailDomainRepository;
import com.galrono.kastra.repo.MailMoveRepository;
import com.galrono.kastra.repo.ServerRepository;

import java.time.Instant;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Der Persistenz-Schritt des Mail-Umzugs. Die Schreibschritte laufen mit
 * {@code REQUIRES_NEW} je in einer eigenen Transaktion.
 *
 * <p>Der Ortswechsel geht durch {@link #umstellen} und {@link #zurueckstellen}.</p>
 */
@Component
public class MailMoveState {

    private final MailMoveRepository moves;
    private final MailDomainRepository mailDomains;
    private final ServerRepository servers;
    private final AuditService audit;

    public MailMoveState(MailMoveRepository moves, MailDomainRepository mailDomains,
                         ServerRepository servers, AuditService audit) {
        this.moves = moves;
        this.mailDomains = mailDomains;
        this.servers = servers;
        this.audit = audit;
    }

    /** Die Eckdaten eines Umzugs, ohne Entities. */
    public record Eckdaten(long moveId, long mailDomainId, String domain,
                           long quelleId, String quelleHost, String quelleMailname,
                           long zielId, String zielHost, String zielMailname,
                           Long subscriptionId, Long vhostId, Long createdBy) {}

    @Transactional(readOnly = true)
    public MailMove umzug(long id) {
        return moves.findById(id)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diesen Mail-Umzug gibt es nicht."));
    }

    @Transactional(readOnly = true)
    public Eckdaten eckdaten(long id) {
        MailMove m = umzug(id);
        // The error message uses the domain name copied onto the move, since the domain itself is
        // gone.
        MailDomain md = mailDomains.findById(m.getMailDomainId())
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND,
                "Die Maildomain " + m.getDomainName() + " gibt es nicht mehr."));
        // Missing servers end in a NoSuchElementException from orElseThrow(), not a
        // KastraException.
        Server quelle = servers.findById(m.getSourceServerId()).orElseThrow();
        Server ziel = servers.findById(m.getTargetServerId()).orElseThrow();
        return new Eckdaten(id, md.getId(), md.getName(),
            quelle.getId(), quelle.getHostname(), MailMoveNachsendung.mailname(quelle),
            ziel.getId(), ziel.getHostname(), MailMoveNachsendung.mailname(ziel),
            md.getSubscription() == null ? null : md.getSubscription().getId(),
            md.getVhost() == null ? null : md.getVhost().getId(), m.getCreatedBy());
    }

    /**
     * Legt den Umzug an, mit der Quelle, auf der die Maildomain jetzt liegt.
     */
    @Transactional
    public MailMove anlegen(long mailDomainId, long zielId, String repository, String passwort, Long userId) {
        MailDomain md = mailDomains.findById(mailDomainId)
            .orElseThrow(() -> KastraException.of(ErrorCode.NOT_FOUND, "Diese Maildomain gibt es nicht."));
        MailMove m = new MailMove();
        m.setMailDomainId(md.getId());
        m.setDomainName(md.getName());
        // Requires the domain to sit on a node at creation time; vorpruefen rejects domains
        // without one before starten gets here.
        m.setSourceServerId(md.getServer().getId());
        m.setTargetServerId(zielId);
        m.setRepository(repository);
        m.setRepositoryPassword(passwort);
        m.setCreatedBy(userId);
        return moves.save(m);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setJob(long id, Long jobId) {
        // Changes to the loaded entity are written when this separate transaction commits; an
        // unknown id does nothing.
        moves.findById(id).ifPresent(m -> m.setJobId(jobId));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void phase(long id, String phase) {
        moves.findById(id).ifPresent(m -> m.setPhase(phase));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void erledigt(long id, String schritt) {
        moves.findById(id).ifPresent(m -> m.erledige(schritt));
    }

    /**
     * nachtrag selects which of the two snapshot fields is set; the other keeps its value.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void snapshot(long id, String snapshot, boolean nachtrag) {
        moves.findById(id).ifPresent(m -> {
            if (nachtrag) {
                m.setNachtragSnapshotId(snapshot);
            } else {
                m.setSnapshotId(snapshot);
            }
        });
    }

    /**
     * Der Ortswechsel: ab hier liegt die Maildomain auf dem Ziel.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void umstellen(long id) {
        MailMove m = umzug(id);
        MailDomain md = mailDomains.findById(m.getMailDomainId()).orElseThrow();
        // getReferenceById sets the target without loading the server row. From this commit on,
        // the domain belongs to the target node.
        md.setServer(servers.getReferenceById(m.getTargetServerId()));
        m.setUmgestelltAt(Instant.now());
        // Marks the switch as done on the move, together with the time stored just above.
        m.erledige("umgestellt");
    }

    /**
     * Der Weg zur&uuml;ck: die Maildomain liegt wieder auf der Quelle.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void zurueckstellen(long id) {
        MailMove m = umzug(id);
        MailDomain md = mailDomains.findById(m.getMailDomainId()).orElseThrow();
        // Points the domain back to the source and clears the switch time. The "umgestellt" step
        // mark set by umstellen is not removed.
        md.setServer(servers.getReferenceById(m.getSourceServerId()));
        m.setUmgestelltAt(null);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void ende(long id, String status, String error) {
        // Sets status, error and end time in one commit; an unknown id is ignored.
        moves.findById(id).ifPresent(m -> {
            m.setStatus(status);
            m.setError(error);
            m.setFinishedAt(Instant.now());
        });
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void quelleFreigegeben(long id) {
        moves.findById(id).ifPresent(m -> m.setSourceCleaned(true));
    }

    @Transactional(readOnly = true)
    public List<MailMove> verlauf(long mailDomainId) {
        return moves.findByMailDomainIdOrderByIdDesc(mailDomainId);
    }

    /** L&auml;uft ein Umzug, oder ist ein erfolgreicher noch nicht freigegeben? Dann darf die Domain nicht noch einmal ziehen. */
    @Transactional(readOnly = true)
    public boolean offen(long mailDomainId) {
        // Blocks a new move while any move is RUNNING or a SUCCEEDED move has not yet released its
        // source. FAILED moves never block. Example: one FAILED and one SUCCEEDED with
        // sourceCleaned = true gives false.
        return moves.findByMailDomainIdOrderByIdDesc(mailDomainId).stream()
            .anyMatch(m -> "RUNNING".equals(m.getStatus())
                || ("SUCCEEDED".equals(m.getStatus()) && !m.isSourceCleaned()));
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void protokollieren(long id, Long userId, String user, String aktion, String ergebnis, String text) {
        // The entry is written even for an unknown move id, then with a null target id and the
        // text without the domain prefix.
        MailMove m = moves.findById(id).orElse(null);
        audit.record(userId, user, aktion, "mail_domain",
            m == null || m.getMailDomainId() == null ? null : String.valueOf(m.getMailDomainId()),
            ergebnis, (m == null ? "" : m.getDomainName() + ": ") + text);
    }
}
