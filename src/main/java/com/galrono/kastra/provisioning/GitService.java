/*
 * Pulls a Git repository onto the node of its vhost: sync marks the repository as running
 * (lastStatus LAEUFT, so the scheduler starts no second pull) and, once the caller's transaction
 * has committed, sends COMMAND_GIT_SYNC as a job; the job's end writes OK or the error code as the
 * final lastStatus. The clone address is the provider's web base plus the repository's full name.
 * webhookEntfernen drops the provider's push webhook, best-effort.
 */
package com.galrono.kastra.provisioning;

import com.galrono.kastra.agent.ApplyService;
import com.galrono.kastra.config.KastraProperties;
import com.galrono.kastra.domain.GitRepository;
import com.galrono.kastra.domain.Server;
import com.galrono.kastra.domain.Vhost;
import com.galrono.kastra.error.ErrorCode;
import com.galrono.kastra.error.KastraException;
import com.galrono.kastra.grpc.v1.CommandType;
import com.galrono.kastra.repo.GitRepositoryRepository;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** Holt Git-Repositories auf den Node und räumt Webhooks beim Anbieter ab. */
@Service
public class GitService {

    private static final Logger log = LoggerFactory.getLogger(GitService.class);

    private final GitRepositoryRepository repos;
    private final ApplyService apply;
    private final KastraProperties props;

    public GitService(GitRepositoryRepository repos, ApplyService apply, KastraProperties props) {
        this.repos = repos;
        this.apply = apply;
        this.props = props;
    }

    /** Startet das Holen als Job; liefert nichts Verwertbares, der Job trägt das Ergebnis. */
    public void sync(GitRepository repo, String anlass) {
        Vhost vhost = repo.getVhost();
        Server server = vhost.getSubscription().getServer();
        if (server == null || !apply.verbunden(server.getId())) {
            throw KastraException.of(ErrorCode.AGENT_OFFLINE);
        }
        long serverId = server.getId();
        long repoId = repo.getId();
        String ziel = repo.getTargetSubpath() == null || repo.getTargetSubpath().isBlank()
                ? vhost.getDirectory()
                : vhost.getDirectory() + "/" + repo.getTargetSubpath().replaceFirst("^/+", "");
        Map<String, String> args = Map.of(
                "url", props.getGithub().getWebBase().replaceFirst("/+$", "") + "/" + repo.getFullName() + ".git",
                "branch", repo.getBranch(),
                "target", ziel);
        repo.setLastStatus("LAEUFT");
        repos.save(repo);
        // The job starts only after the LAEUFT mark is committed, so its final status cannot be
        // overwritten by the caller's commit.
        Runnable starten = () -> apply.commandAsync(serverId, CommandType.COMMAND_GIT_SYNC, args, 300, anlass,
                (antwort, fehler) -> repos.findById(repoId).ifPresent(r -> {
                    r.setLastStatus(fehler == null ? "OK"
                            : fehler instanceof KastraException k ? k.code().name() : "GIT_SYNC_FAILED");
                    repos.save(r);
                }));
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    starten.run();
                }
            });
        } else {
            starten.run();
        }
    }

    /** Löscht den Push-Webhook beim Anbieter; Fehler werden nur protokolliert. */
    public void webhookEntfernen(GitRepository r) {
        if (r.getWebhookId() == null) return;
        try {
            HttpResponse<Void> antwort = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                            props.getGithub().getApiBase().replaceFirst("/+$", "") + "/repos/" + r.getFullName()
                                    + "/hooks/" + r.getWebhookId()))
                    .timeout(Duration.ofSeconds(10)).DELETE().build(), HttpResponse.BodyHandlers.discarding());
            if (antwort.statusCode() / 100 != 2 && antwort.statusCode() != 404) {
                log.warn("Webhook von {} nicht entfernt: HTTP {}", r.getFullName(), antwort.statusCode());
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            log.warn("Webhook von {} nicht entfernt: {}", r.getFullName(), e.getMessage());
        }
    }
}
