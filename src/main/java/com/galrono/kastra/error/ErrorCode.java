/*
 * Lists every failure the control plane can report and ties each one to a fixed German text for
 * the user. Each constant passes its text to the constructor once, when the enum class is
 * initialised. The text is kept in a final field, and defaultMessage() returns it unchanged, so
 * the pairing can't change at run time. Many texts say that nothing was stored or that the
 * previous state is still active, so a constant is only correct where that claim holds.
 * Declaration order decides ordinal() and compareTo(), so inserting a constant shifts the ordinals
 * of every constant after it.
 */
package com.galrono.kastra.error;

/**
 * Fehlercodes der Control Plane. Jeder Code kommt mit einer voreingestellten
 * Meldung auf Deutsch, die nennt, was schiefging und was dabei verändert
 * wurde oder unberührt blieb.
 */
public enum ErrorCode {

    // generisch
    INTERNAL_ERROR("Es ist ein unerwarteter Fehler aufgetreten. Die Änderung wurde nicht übernommen."),
    /**
     * The text says nothing was saved, so this fits only input rejected before any write. A
     * failure that happens after something was stored needs a code whose text admits that.
     */
    VALIDATION_FAILED("Die Eingabe ist unvollständig oder fehlerhaft. Es wurde nichts gespeichert."),
    /**
     * Generic missing-record case. Files and reports have their own codes (FILE_NOT_FOUND,
     * BERICHT_NICHT_GEFUNDEN), with texts worded for those objects.
     */
    NOT_FOUND("Der angeforderte Datensatz existiert nicht. Es wurde nichts geändert."),
    /**
     * Like UNAUTHENTICATED, this text makes no claim about stored state. It only says the address
     * refuses this kind of request.
     */
    METHOD_NOT_ALLOWED("Diese Adresse nimmt diese Anfrageart nicht entgegen."),
    /**
     * The text blames a change made by someone else in the meantime and asks for a reload, so it
     * matches a lost-update check. Name clashes use their own codes, such as DB_NAME_TAKEN or
     * PLAN_NAME_TAKEN.
     */
    CONFLICT("Der Datensatz wurde zwischenzeitlich von jemand anderem geändert. Deine Änderung wurde nicht gespeichert; lade die Seite neu."),
    /**
     * General missing-permission case. Reading a mail archive without the right has
     * MAIL_ARCHIV_KEIN_RECHT, whose text says nothing was shown rather than nothing changed.
     */
    FORBIDDEN("Für diese Aktion fehlt die Berechtigung. Es wurde nichts geändert."),
    /**
     * The text reports an expired session and asks the user to sign in again. It says nothing
     * about any pending change.
     */
    UNAUTHENTICATED("Die Sitzung ist abgelaufen. Bitte erneut anmelden."),

    // Benutzer & Tenancy
    LOGIN_FAILED("Anmeldung nicht möglich."),
    /**
     * Unlike LOGIN_FAILED just above, whose text gives no reason, this text names too many failed
     * attempts as the cause of the lock.
     */
    ACCOUNT_LOCKED("Das Konto ist wegen zu vieler Fehlversuche gesperrt."),
    /**
     * The text says the sign-in was aborted, so the caller stays signed out after this code.
     */
    PASSKEY_INVALID("Der Passkey konnte nicht überprüft werden. Die Anmeldung wurde abgebrochen."),
    /**
     * The only passkey text that says the passkey itself was blocked. Raising it is correct only
     * after the passkey has actually been locked.
     */
    PASSKEY_COUNTER_REGRESSION("Der Signaturzähler des Passkeys ist zurückgesprungen. Der Passkey wurde gesperrt."),
    /**
     * Unlike PASSKEY_INVALID, this text invites the user to try again, because only the request
     * timed out.
     */
    PASSKEY_CHALLENGE_EXPIRED("Die Anmelde-Anforderung ist abgelaufen. Bitte erneut versuchen."),
    /**
     * One text covers both an unknown recovery code and one that was already used, without saying
     * which applies.
     */
    RECOVERY_CODE_INVALID("Der Wiederherstellungscode ist ungültig oder bereits verbraucht."),
    /**
     * Bare text with no claim about state. It fits any rejected one-time code.
     */
    TOTP_INVALID("Der Einmalcode ist ungültig."),
    /**
     * Like RECOVERY_CODE_INVALID, this text merges "invalid" and "expired" into one message.
     */
    EMERGENCY_TOKEN_INVALID("Das Notzugang-Token ist ungültig oder abgelaufen."),

    // Agent / Verbindung / Zeitlimits
    AGENT_OFFLINE("Der zuständige Node ist nicht erreichbar. Die Änderung ist gespeichert, aber noch nicht ausgerollt."),
    /**
     * AGENT_OFFLINE above says the change is stored but not yet rolled out. This text instead says
     * the node is not connected and gets no commands.
     */
    AGENT_ENROLL_FAILED("Die Anmeldung des Agents wurde abgelehnt. Der Node ist nicht verbunden und bekommt keine Befehle."),
    /**
     * The text promises that the previous state stays active. It fits only a timeout where the
     * node applied nothing visible.
     */
    AGENT_TIMEOUT("Der Node hat nicht rechtzeitig geantwortet. Der bisherige Zustand bleibt aktiv."),
    /**
     * The text says nothing can be rolled out, so the check belongs before any rollout work
     * starts.
     */
    NO_SERVER_ASSIGNED("Der Subscription ist kein Node zugewiesen. Es kann nichts ausgerollt werden."),
    /**
     * One of two refusals to remove a node: this one applies while data still point to it, and the
     * next one while it is not decommissioned.
     */
    NODE_IN_USE("Auf den Node zeigen noch Daten. Er wurde nicht entfernt."),
    /**
     * The text makes decommissioning a precondition for removal. A node that is still active is
     * refused even when nothing points to it.
     */
    NODE_NOT_DISABLED("Der Node ist nicht stillgelegt. Er wurde nicht entfernt."),
    /**
     * Counterpart of the code above: once a node is decommissioned, its text says nothing is
     * rolled out to it.
     */
    NODE_DISABLED("Der Node ist stillgelegt. Es wird nichts ausgerollt."),
    /**
     * The text makes the hostname the key for a node's enrolment, so a second enrolment under the
     * same name is refused.
     */
    NODE_ALREADY_ENROLLED("Unter diesem Hostnamen ist bereits ein Node angemeldet."),

    // Rollout: Web
    NGINX_CONFIG_INVALID("Die nginx-Konfiguration ist fehlerhaft. Die Änderung wurde nicht übernommen, die vorherige Konfiguration ist weiterhin aktiv."),
    /**
     * Same promise as the nginx code above: the change was not taken over and the earlier
     * configuration stays active.
     */
    APACHE_CONFIG_INVALID("Die Apache-Konfiguration ist fehlerhaft. Die Änderung wurde nicht übernommen, die vorherige Konfiguration ist weiterhin aktiv."),
    /**
     * The text promises the same rollback outcome as an invalid configuration, even though the
     * cause is a module that could not be enabled.
     */
    APACHE_MODULE_FAILED("Ein Apache-Modul ließ sich nicht aktivieren. Die Änderung wurde nicht übernommen, die vorherige Konfiguration ist weiterhin aktiv."),
    /**
     * The text ties this to domains set to the combined nginx and Apache mode on a node without
     * Apache, and says nothing was changed.
     */
    APACHE_NOT_INSTALLED("Für diese Domain ist der Modus nginx+Apache eingestellt, auf dem Node ist Apache aber nicht installiert. Es wurde nichts geändert."),
    /**
     * Unlike the configuration-invalid codes, this text says the node was reset to the previous
     * configuration. That means the failure came after the new one had been written.
     */
    NGINX_RELOAD_FAILED("nginx konnte nicht neu geladen werden. Es wurde auf die vorherige Konfiguration zurückgesetzt."),
    /**
     * The only rollout text with a partial outcome: the failing domain keeps its old configuration
     * while the rest of the rollout is applied. It suits per-domain checks, not a whole-rollout
     * abort.
     */
    HEALTHCHECK_FAILED("Der Healthcheck nach dem Reload ist fehlgeschlagen. Die betroffene Domain bleibt auf ihrer vorherigen Konfiguration; die übrigen Änderungen des Rollouts sind ausgerollt."),
    /**
     * The text says the domain keeps running on its current PHP version, so the version check must
     * happen before anything is switched.
     */
    PHP_VERSION_NOT_INSTALLED("Die gewählte PHP-Version ist auf diesem Node nicht installiert. Es wurde nichts geändert, die Domain läuft weiter auf ihrer bisherigen."),
    /**
     * The general form of the PHP case for other runtimes. Its text only says nothing was changed.
     */
    RUNTIME_NOT_INSTALLED("Die gewählte Laufzeitumgebung ist auf diesem Node nicht installiert. Es wurde nichts geändert."),
    /**
     * The text says the whole rollout was aborted and the node keeps its old configuration. That
     * differs from HEALTHCHECK_FAILED, where the rest of the rollout is applied.
     */
    NODE_PORT_MISSING("Für eine Node.js-Domain wurde kein Port vergeben. Der Rollout wurde abgebrochen, auf dem Node gilt weiter die bisherige Konfiguration."),
    /**
     * The text says nothing was set up, so the node refused before any installation step.
     */
    COMPONENT_UNKNOWN("Diese Komponente kennt der Node nicht. Es wurde nichts eingerichtet."),
    /**
     * The text does not promise an untouched node. It points to the log for what did change.
     */
    COMPONENT_INSTALL_FAILED("Die Komponente ließ sich nicht einrichten. Auf dem Node hat sich nur geändert, was im Protokoll steht."),
    /**
     * Like the code above, the text defers to the log for the service's resulting state.
     */
    COMPONENT_CONTROL_FAILED("Der Dienst ließ sich nicht steuern. Er ist in dem Zustand, den das Protokoll nennt."),
    /**
     * The text speaks of a fixed port range and says nothing was created when no free port is
     * left.
     */
    PORT_EXHAUSTED("Es ist kein freier Port mehr im vorgesehenen Bereich verfügbar. Es wurde nichts angelegt."),
    /**
     * The text gives no state claim. It only reports that the name is taken.
     */
    HOSTNAME_TAKEN("Dieser Hostname ist bereits vergeben."),
    /**
     * The text covers a malformed hostname, as distinct from the taken name in the line above.
     */
    HOSTNAME_INVALID("Der Hostname ist nicht gültig."),
    /**
     * The plan's domain limit. Databases, mailboxes and the generic QUOTA_EXCEEDED have their own
     * limit codes.
     */
    DOMAIN_LIMIT_REACHED("Das Domain-Limit des Tarifs ist erreicht."),
    /**
     * The text covers a subdomain whose parent domain is missing.
     */
    PARENT_NOT_FOUND("Die übergeordnete Domain existiert nicht."),
    /**
     * The text states the rule: the document root must be a valid path below the domain's working
     * directory.
     */
    DOCROOT_INVALID("Das Dokumentenverzeichnis ist kein gültiger Pfad unterhalb des Arbeitsverzeichnisses der Domain. Es wurde nichts geändert."),
    /**
     * The text promises that the earlier configuration stays active when no certificate could be
     * issued.
     */
    ACME_FAILED("Das Zertifikat konnte nicht ausgestellt werden. Die bisherige Konfiguration bleibt aktiv."),

    // Datenbanken
    DB_NAME_TAKEN("Dieser Datenbankname ist bereits vergeben. Es wurde nichts angelegt."),
    /**
     * Database counterpart of DOMAIN_LIMIT_REACHED.
     */
    DB_LIMIT_REACHED("Das Datenbank-Limit des Tarifs ist erreicht."),
    /**
     * The text says nothing was changed, so it fits only commands that fail without side effects.
     */
    DB_COMMAND_FAILED("Der Datenbankbefehl ist fehlgeschlagen. Es wurde nichts geändert."),
    /**
     * The text promises an unchanged database after a failed import. Compare DB_RESTORE_FAILED,
     * which promises no such thing.
     */
    DB_IMPORT_FAILED("Der Import ist fehlgeschlagen. Die Datenbank ist unverändert."),

    // Backup & Restore
    STORAGE_MOUNT_FAILED("Der Sicherungsspeicher konnte nicht eingebunden werden. Es wurde nichts gesichert; die vorhandenen Snapshots bleiben unberührt."),
    /**
     * The text promises that the last successful snapshot is untouched and can still be restored.
     */
    BACKUP_FAILED("Der Sicherungslauf ist fehlgeschlagen. Der zuletzt erfolgreiche Snapshot bleibt unverändert und ist weiterhin wiederherstellbar."),
    /**
     * The text promises unchanged target data. Database dumps use DB_RESTORE_FAILED, whose text
     * promises less.
     */
    RESTORE_FAILED("Die Wiederherstellung ist fehlgeschlagen. Die Zieldaten sind unverändert."),
    /**
     * Unlike RESTORE_FAILED, this text warns that the database may be incomplete. Loading stops at
     * the error and does not undo what was already written.
     */
    DB_RESTORE_FAILED("Der Abzug ließ sich nicht einspielen. Die Datenbank kann unvollständig sein: das Einspielen bricht dort ab, wo der Fehler auftrat, und nimmt das bereits Geschriebene nicht zurück."),
    /**
     * The text names only the affected snapshots in the output and says the rest remain
     * restorable.
     */
    BACKUP_CHECK_FAILED("Die Prüfung der Sicherung hat Fehler gefunden. Die betroffenen Snapshots stehen in der Ausgabe; alle übrigen bleiben wiederherstellbar."),

    // Cluster-Verwaltungsebene
    CLUSTER_FORWARD_FAILED("Die Instanz, an der dieser Node hängt, ist nicht erreichbar. Es wurde nichts ausgeführt."),

    // Anwendungen
    APP_INSTALL_FAILED("Die Anwendung konnte nicht eingerichtet werden. Datenbank und Dokumentenverzeichnis stehen wie vorher; angelegt wurde nur, was im Protokoll steht."),

    // ClamAV
    AV_NOT_INSTALLED("ClamAV ist auf diesem Node nicht installiert. Es wurde nicht gescannt."),
    /**
     * The text says nothing was moved to quarantine, so no partial result from a failed scan is
     * applied.
     */
    AV_SCAN_FAILED("Der Suchlauf ist fehlgeschlagen. Es wurde nichts in Quarantäne verschoben."),
    /**
     * Limit of one scan per subscription at a time.
     */
    AV_SCAN_RUNNING("Für diese Subscription läuft bereits ein Suchlauf. Es wurde kein zweiter gestartet."),
    /**
     * A separate limit on how many manually started scans the control plane runs at once. It
     * applies across all subscriptions, unlike AV_SCAN_RUNNING.
     */
    AV_SCAN_BUSY("Es laufen bereits so viele von Hand gestartete Suchläufe, wie die Control Plane zugleich führt. Dieser wurde nicht gestartet."),
    /**
     * The text says the item stays in quarantine when putting it back fails.
     */
    AV_RESTORE_FAILED("Das Fundstück konnte nicht zurückgelegt werden. Es bleibt in Quarantäne."),
    /**
     * The text covers a finding that can no longer be decided the way the request asks, and says
     * nothing was changed.
     */
    AV_FINDING_STATE("Dieser Fund lässt sich so nicht mehr entscheiden. Es wurde nichts geändert."),
    /**
     * The limit is how many accepted files one scan can take along for a subscription.
     */
    AV_ACCEPT_LIMIT("Für diese Subscription gelten bereits so viele bestätigte Dateien, wie ein Suchlauf mitnehmen kann. Es wurde nichts geändert."),
    /**
     * The text says nothing was reconciled, so findings and quarantined items keep their current
     * state.
     */
    AV_QUARANTINE_UNREADABLE("Die Quarantäne auf diesem Node ließ sich nicht lesen. Es wurde nichts abgeglichen; Funde und Fundstücke bleiben, wie sie sind."),

    // Dateien & Archive
    /**
     * Used for the editor's size limit. The text gives no state claim.
     */
    FILE_TOO_LARGE("Die Datei ist zu groß für die Bearbeitung im Editor."),
    /**
     * Generic file-access failure. Its text says nothing was changed.
     */
    FILE_OPERATION_FAILED("Der Dateizugriff ist fehlgeschlagen. Es wurde nichts geändert."),
    /**
     * The text covers a missing file or directory.
     */
    FILE_NOT_FOUND("Die Datei oder das Verzeichnis gibt es nicht."),
    /**
     * The text covers a target name that already exists as a file or directory.
     */
    FILE_EXISTS("Am Ziel liegt bereits eine Datei oder ein Verzeichnis dieses Namens."),
    /**
     * The text covers an access refusal by the file system itself, not by the panel's own rights.
     */
    FILE_PERMISSION_DENIED("Das Dateisystem hat den Zugriff abgelehnt. Es wurde nichts geändert."),
    /**
     * The text sets the boundary as the subscription's home directory. FTP roots have
     * FTP_ROOT_OUTSIDE_HOME.
     */
    FILE_PATH_OUTSIDE_HOME("Der Pfad liegt außerhalb des Heimatverzeichnisses der Subscription."),
    FILE_ARCHIVE_UNSUPPORTED("Das Archivformat wird nicht unterstützt."),
    /**
     * The text says only what the log names was extracted and the archive itself is unchanged.
     */
    FILE_ARCHIVE_FAILED("Das Archiv konnte nicht verarbeitet werden. Entpackt wurde nur, was im Protokoll steht; das Archiv selbst ist unverändert."),

    // FTP
    FTP_USER_EXISTS("Diesen FTP-Benutzernamen gibt es bereits. Es wurde nichts angelegt."),
    /**
     * The text sets the same home-directory boundary as for files, applied to an FTP account's
     * root.
     */
    FTP_ROOT_OUTSIDE_HOME("Das Wurzelverzeichnis liegt außerhalb der Subscription. Es wurde nichts gespeichert."),
    /**
     * The text promises the previous FTP state stays active.
     */
    FTP_CONFIG_INVALID("Die FTP-Konfiguration ist fehlerhaft. Es wurde nichts übernommen, der bisherige Stand bleibt aktiv."),
    /**
     * The text says a failed log read affects only the display, not the FTP service.
     */
    FTP_LOG_FAILED("Das FTP-Protokoll ließ sich nicht lesen. Angezeigt wird nichts; am FTP-Dienst ändert das nichts."),
    /**
     * The text says the FTP service keeps presenting its previous certificate.
     */
    FTP_CERT_FAILED("Das Zertifikat für FTPS konnte nicht ausgestellt werden. Der FTP-Dienst zeigt weiter das bisherige vor."),

    // Mail: Postfix/Dovecot
    MAIL_UNAVAILABLE("Auf diesem Node läuft kein Mailserver."),
    /**
     * The text promises nothing was taken over.
     */
    MAIL_CONFIG_INVALID("Die Mail-Konfiguration ist fehlerhaft. Es wurde nichts übernommen."),
    /**
     * The text promises the messages stay in the queue unchanged.
     */
    MAIL_QUEUE_FAILED("Die Aktion auf der Warteschlange ist fehlgeschlagen. Die Nachrichten stehen unverändert in der Warteschlange."),
    /**
     * Same display-only promise as FTP_LOG_FAILED, applied to the mail log.
     */
    MAIL_LOG_FAILED("Das Mailprotokoll ließ sich nicht lesen. Angezeigt wird nichts; am Mailserver ändert das nichts."),
    /**
     * This and the next code both fall back to the data from the last successful run instead of
     * showing nothing.
     */
    MAIL_STATISTIK_FAILED("Die Mailstatistik ließ sich nicht aktualisieren. Angezeigt wird der Stand vom letzten erfolgreichen Lauf."),
    /**
     * The text makes the same fallback promise for mailbox usage.
     */
    MAIL_BELEGUNG_FAILED("Die Belegung der Postfächer ließ sich nicht lesen. Angezeigt wird der Stand vom letzten erfolgreichen Lauf."),
    /**
     * The text covers a queue item that does not belong to the mail domain in the request, and
     * says nothing was changed.
     */
    MAIL_QUEUE_FREMD("Diese Sendung gehört nicht zu dieser Maildomain. Es wurde nichts geändert."),

    // Sieve-Regeln
    MAIL_SIEVE_UNGUELTIG("Dovecot nimmt die Regeln des Postfachs nicht an. Es wurde nichts gespeichert; es gilt weiter der bisherige Stand."),

    // Import von einem bisherigen Anbieter
    MAIL_IMPORT_NOT_CONFIGURED("Für dieses Postfach ist kein Quellzugang hinterlegt. Es wurde nichts geholt."),
    /**
     * One transfer per mailbox at a time.
     */
    MAIL_IMPORT_RUNNING("Für dieses Postfach läuft bereits eine Übernahme. Es wurde keine zweite gestartet."),
    /**
     * The text says nothing was fetched when the sign-in at the previous provider fails.
     */
    MAIL_IMPORT_LOGIN_FAILED("Beim bisherigen Anbieter war keine Anmeldung möglich. Es wurde nichts geholt."),
    /**
     * The text promises that mail fetched so far stays in the mailbox and that a new run resumes
     * from there.
     */
    MAIL_IMPORT_FAILED("Die Übernahme ist abgebrochen. Was bis dahin geholt wurde, liegt im Postfach; ein erneuter Lauf setzt dort fort."),

    // Mail-Archiv
    MAIL_ARCHIV_NICHT_MOEGLICH("Das Mail-Archiv ließ sich nicht einrichten oder lesen. Am Archiv und an der Post hat sich nichts geändert."),
    /**
     * Unlike the other mail-archive texts, archiving carries on here. The affected entries are
     * only flagged as changed.
     */
    MAIL_ARCHIV_VERAENDERT("Das Mail-Archiv auf dem Node passt nicht zu seinem Stand in der Control Plane. Archiviert wird weiter; die betroffenen Einträge sind als verändert gekennzeichnet."),
    /**
     * The text says nothing was shown, because this check guards reading.
     */
    MAIL_ARCHIV_KEIN_RECHT("Für das Lesen in diesem Mail-Archiv fehlt das Recht. Es wurde nichts angezeigt."),
    /**
     * The text refuses deleting or moving anything that has an archive whose retention period is
     * still running.
     */
    MAIL_ARCHIV_LAEUFT("An diesem Objekt hängt ein Mail-Archiv, dessen Aufbewahrungsfrist noch läuft. Es wurde nichts gelöscht oder verschoben."),
    /**
     * The text says nothing was deleted and all mail stays in the archive while the handover is
     * unconfirmed.
     */
    MAIL_ARCHIV_HERAUSGABE_OFFEN("Die Herausgabe des Mail-Archivs ist nicht bestätigt. Gelöscht wurde nichts, alle Mails liegen weiter im Archiv."),

    // Quotas
    QUOTA_EXCEEDED("Die Grenze des Tarifs ist erreicht. Es wurde nichts angelegt."),

    // Schutz & Sicherheit
    WAF_UNAVAILABLE("Die Web Application Firewall ist auf diesem Node nicht eingerichtet."),
    /**
     * The text reports only that the service is absent on the node.
     */
    CROWDSEC_UNAVAILABLE("Auf diesem Node läuft kein CrowdSec."),
    /**
     * The text says earlier decisions still apply unchanged.
     */
    CROWDSEC_FAILED("CrowdSec hat den Vorgang abgelehnt. Die bisherigen Entscheidungen gelten unverändert weiter."),
    /**
     * The text reports only that the embedded client is absent on the node.
     */
    ADMINER_UNAVAILABLE("Der eingebettete Datenbank-Client ist auf diesem Node nicht eingerichtet."),
    /**
     * The text says nothing changed in the database when the database node's phpMyAdmin does not
     * answer.
     */
    PMA_UNREACHABLE("phpMyAdmin auf dem Node der Datenbank antwortet nicht. In der Datenbank wurde nichts geändert."),
    /**
     * The text says the data was not sent when it is too large for the path through the panel.
     */
    PMA_TOO_LARGE("Die Daten sind zu groß für den Weg über das Panel. Sie wurden nicht übertragen, in der Datenbank wurde nichts geändert."),
    /**
     * The text says nothing was loaded.
     */
    NFT_RULESET_INVALID("Das Firewall-Regelwerk ist fehlerhaft. Es wurde nichts geladen."),
    /**
     * The text says the rule was refused because it would shut out the administrator's current IP.
     */
    FIREWALL_WOULD_LOCK_OUT("Diese Regel würde die aktuelle Administrator-IP aussperren. Sie wurde nicht übernommen."),

    // Compose-Runtime
    COMPOSE_FORBIDDEN_OPTION("Die Compose-Datei enthält eine nicht erlaubte Option."),
    /**
     * The text covers a route whose port the compose file does not publish.
     */
    COMPOSE_PORT_MISSING("Die Compose-Datei veröffentlicht den Port einer Route nicht."),
    /**
     * The text says the application stays down until a later successful start, so this is not a
     * rollback code.
     */
    CONTAINER_START_FAILED("Die Container der Domain ließen sich nicht starten. Die Anwendung antwortet erst wieder nach einem erfolgreichen Start."),

    // Context-Routing
    ROUTE_CONTEXT_INVALID("Der Kontextpfad der Route ist ungültig."),
    /**
     * The text covers two routes that point at the same context path.
     */
    ROUTE_CONTEXT_DUPLICATE("Zwei Routen zeigen auf denselben Kontextpfad."),
    /**
     * The text reserves "/" for the domain's main application and says the domain keeps serving as
     * before.
     */
    ROUTE_CONTEXT_ROOT("Der Pfad \"/\" gehört der Hauptanwendung der Domain. Die Domain liefert weiter aus wie bisher."),
    /**
     * The text refuses paths that the panel keeps for itself and says nothing was changed.
     */
    ROUTE_CONTEXT_RESERVED("Dieser Pfad gehört Kastra und kann nicht weitergeleitet werden. Es wurde nichts geändert."),
    /**
     * The text covers a route without a known target.
     */
    ROUTE_TARGET_INVALID("Die Route hat kein bekanntes Ziel. Es wurde nichts geändert."),

    // Node.js-Runtime und Proxy
    ROUTE_NODE_MISSING("Für diese Domain ist keine Node.js-Anwendung eingerichtet. Die Route hätte kein Ziel und wurde nicht angelegt."),
    /**
     * The text says nothing was started and the website is untouched.
     */
    NODE_UNIT_MISSING("Die Node.js-Anwendung läuft auf dem Node nicht. Es wurde nichts gestartet, die Webseite bleibt unberührt."),
    /**
     * Unlike most codes, this text describes live behaviour: the domain answers 502 until a target
     * is entered.
     */
    PROXY_UPSTREAM_MISSING("Für diese Domain ist kein Proxy-Ziel hinterlegt. Sie antwortet mit 502, bis eines eingetragen ist."),
    /**
     * The text says nothing was saved when the target is not a valid address.
     */
    PROXY_UPSTREAM_INVALID("Das Proxy-Ziel ist keine gültige Adresse. Es wurde nichts gespeichert."),

    // Update-Kaskade
    UPDATE_MANIFEST_UNREACHABLE("Die Versionsauskunft ist nicht erreichbar. Der installierte Stand bleibt unverändert."),
    /**
     * Both version-information codes promise that the installed state is unchanged.
     */
    UPDATE_MANIFEST_INVALID("Die Versionsauskunft ist nicht lesbar. Der installierte Stand bleibt unverändert."),
    /**
     * The text reports that no newer state exists for this installation.
     */
    UPDATE_NOT_AVAILABLE("Für diese Installation liegt kein neuerer Stand vor."),
    /**
     * One rollout at a time.
     */
    UPDATE_IN_PROGRESS("Es läuft bereits ein Rollout."),

    // Terminal
    TERMINAL_FAILED("Das Terminal konnte nicht geöffnet werden. Es läuft keine Sitzung."),

    // Probelauf der Wiederherstellung
    RESTORE_TEST_FAILED("Der Probelauf der Wiederherstellung ist fehlgeschlagen. Die Sicherung selbst ist unverändert."),

    // Umzug
    MOVE_CLEANUP_FAILED("Das Aufräumen nach dem Umzug ist fehlgeschlagen. Die Daten liegen weiterhin auf beiden Nodes."),

    // Wanderungen
    WANDERUNG_FAILED("Eine Wanderung ist fehlgeschlagen. Auf dem Node hat sich nur geändert, was im Protokoll steht."),

    // Abrechnung
    SUBSCRIPTION_SUSPENDED("Die Subscription ist gesperrt. Es wurde nichts geändert."),

    // Updates
    UPDATE_NOT_CONFIRMED("Diese Fassung greift in den Node ein und ist noch nicht bestätigt. Es wurde nichts eingespielt."),
    /**
     * The text covers an installed state too old for a direct jump to the chosen release.
     */
    UPDATE_STEP_TOO_LARGE("Der installierte Stand ist zu alt für einen direkten Sprung auf diese Fassung."),
    /**
     * The text says the node has already brought back its previous state.
     */
    UPDATE_FAILED("Das Update ist fehlgeschlagen. Der Node hat den vorherigen Stand zurückgeholt."),

    // Umzug einer Subscription
    MOVE_PREFLIGHT_FAILED("Die Vorprüfung des Umzugs hat einen Fehler gefunden. Es wurde nichts verschoben."),
    /**
     * The text says the subscription keeps running on the source node and the target holds at most
     * an incomplete copy.
     */
    MOVE_FAILED("Der Umzug ist fehlgeschlagen. Die Subscription läuft weiter auf dem Quell-Node; auf dem Ziel liegt höchstens ein unvollständiger Stand."),
    /**
     * One move per subscription at a time.
     */
    MOVE_IN_PROGRESS("Für diese Subscription läuft bereits ein Umzug."),

    // Domain-Umzug
    DOMAIN_MOVE_PREFLIGHT_FAILED("Die Vorprüfung des Domain-Umzugs hat einen Fehler gefunden. Es wurde nichts verschoben."),
    /**
     * The text covers a move group that changed since the pre-check, so pre-check and move must
     * see the same group.
     */
    DOMAIN_MOVE_GROUP_CHANGED("Die Umzugsgruppe hat sich seit der Vorprüfung geändert. Es wurde nichts verschoben."),
    /**
     * The text blocks a domain move while any subscription involved is already moving.
     */
    DOMAIN_MOVE_IN_PROGRESS("Für eine der beteiligten Subscriptions läuft bereits ein Umzug. Es wurde nichts verschoben."),
    /**
     * The domains stay locked until the move is undone, while the data at the old location is
     * unchanged.
     */
    DOMAIN_MOVE_FAILED("Der Domain-Umzug ist fehlgeschlagen. Die Domains bleiben gesperrt, bis der Umzug zurückgenommen wird; die Daten am alten Ort sind unverändert."),
    /**
     * The text says the domains stay locked and points to the log for what was undone.
     */
    DOMAIN_MOVE_ROLLBACK_FAILED("Der Domain-Umzug ließ sich nicht vollständig zurücknehmen. Was erledigt ist, steht im Protokoll; die Domains bleiben gesperrt."),
    /**
     * The text says the old data still sits on the source node.
     */
    DOMAIN_MOVE_CLEANUP_FAILED("Das Aufräumen nach dem Domain-Umzug ist fehlgeschlagen. Die alten Daten liegen weiterhin auf dem Quell-Node."),

    // Mail-Umzug
    MAIL_MOVE_PREFLIGHT_FAILED("Die Vorprüfung des Mail-Umzugs hat einen Fehler gefunden. Es wurde nichts verschoben; die Post läuft weiter über den bisherigen Mailserver."),
    /**
     * The text blocks a new mail move both during a move and while the last one is not yet
     * released.
     */
    MAIL_MOVE_IN_PROGRESS("Für diese Maildomain läuft schon ein Umzug, oder der letzte ist noch nicht freigegeben. Es wurde nichts verschoben."),
    /**
     * The text ties this code to failures before the switch-over, with mail still flowing through
     * the old server.
     */
    MAIL_MOVE_FAILED("Der Mail-Umzug ist vor der Umstellung fehlgeschlagen. Die Post läuft weiter über den bisherigen Mailserver; dort ist nichts verändert."),
    /**
     * The text says the old maildir stays on the previous server and that server keeps forwarding
     * the domain's mail.
     */
    MAIL_MOVE_CLEANUP_FAILED("Das Aufräumen nach dem Mail-Umzug ist fehlgeschlagen. Das alte Maildir liegt weiterhin auf dem bisherigen Mailserver, und er reicht die Post der Domain weiter."),

    // eigene Zertifikate
    CERT_INVALID("Das Zertifikat ist nicht lesbar."),
    /**
     * This and the next four codes check an uploaded certificate: readable certificate, readable
     * key, matching pair, the right name, not expired.
     */
    CERT_KEY_INVALID("Der private Schlüssel ist nicht lesbar."),
    /**
     * The text says the certificate and the key do not belong together.
     */
    CERT_KEY_MISMATCH("Schlüssel und Zertifikat gehören nicht zusammen."),
    /**
     * The text says the certificate does not cover this domain.
     */
    CERT_NAME_MISMATCH("Das Zertifikat gilt nicht für diese Domain."),
    /**
     * The text says the certificate is expired.
     */
    CERT_EXPIRED("Das Zertifikat ist abgelaufen."),

    // Tarife
    PLAN_NAME_TAKEN("Ein Tarif dieses Namens existiert bereits. Es wurde nichts gespeichert."),
    /**
     * The text says the plan was not removed while subscriptions still point to it.
     */
    PLAN_IN_USE("Auf den Tarif zeigen noch Subscriptions. Er wurde nicht entfernt."),

    // Ebenen-Freischaltung
    FEATURE_DISABLED("Diese Ebene ist in dieser Installation abgeschaltet."),

    // Laufzeitumgebungen
    RUNTIME_INSTALL_FAILED("Die Laufzeit konnte nicht eingespielt werden. Auf dem Node hat sich nichts geändert."),
    /**
     * The text says the runtime is still installed and usable.
     */
    RUNTIME_REMOVE_FAILED("Die Laufzeit konnte nicht entfernt werden. Sie ist weiterhin installiert und nutzbar."),
    /**
     * The text says the version was not removed while domains still point to it.
     */
    RUNTIME_IN_USE("Auf diese Fassung zeigen noch Domains. Sie wurde nicht entfernt."),
    /**
     * The text says nothing changed on the node because its agent does not yet know the action.
     */
    RUNTIME_AGENT_ZU_ALT("Der Agent dieses Nodes kennt diese Aktion noch nicht. Auf dem Node wurde nichts geändert."),
    /**
     * The text says no service is running and points to the log for what is on the node.
     */
    WILDFLY_INSTALL_FAILED("WildFly konnte nicht eingerichtet werden. Auf dem Node steht nur, was im Protokoll genannt ist; ein Dienst läuft nicht."),
    /**
     * The text defers to the log for the server's resulting state.
     */
    WILDFLY_FAILED("Die Aktion auf dem WildFly-Server ist fehlgeschlagen. Der Server steht in dem Zustand, den das Protokoll nennt."),
    /**
     * The text reports only that no WildFly is set up on the node.
     */
    WILDFLY_NOT_INSTALLED("Auf diesem Node ist kein WildFly eingerichtet."),

    // Verwaltungskonsole
    WILDFLY_CONSOLE_UNREACHABLE("Die Verwaltungskonsole antwortet nicht. Es wurde nichts geändert."),
    /**
     * The text says the file was not sent to the node when it is too large for the console path.
     */
    WILDFLY_CONSOLE_UPLOAD_TOO_LARGE("Die Datei ist zu groß für den Weg über die Konsole. Sie wurde nicht an den Node geschickt."),
    /**
     * The text says the console only works through its own port and nothing was sent.
     */
    WILDFLY_CONSOLE_FALSCHER_WEG("Die Verwaltungskonsole ist nur über ihren eigenen Port erreichbar. Es wurde nichts an den Node geschickt."),

    // WildFly-Konfiguration
    WILDFLY_CONFIG_FAILED("Die Konfiguration konnte nicht gelesen oder geschrieben werden. Auf dem Node liegt weiter die bisherige Fassung."),
    /**
     * The text says nothing was written when the content is not a valid standalone.xml.
     */
    WILDFLY_CONFIG_INVALID("Die Konfiguration ist keine gültige standalone.xml. Es wurde nichts geschrieben."),
    /**
     * The text says nothing was written because the node's file changed since it was loaded.
     */
    WILDFLY_CONFIG_CONFLICT("Die Konfiguration auf dem Node hat sich seit dem Laden geändert. Es wurde nichts geschrieben."),

    // Geheimnisse und GitHub-Anbindung
    SECRET_KEY_MISSING("Für diese Installation ist kein Schlüssel für Geheimnisse eingerichtet. Es wurde nichts gespeichert."),
    /**
     * The text says nothing was saved.
     */
    SECRET_ENCRYPT_FAILED("Das Geheimnis konnte nicht verschlüsselt werden. Es wurde nichts gespeichert."),
    /**
     * The text says the stored access is unusable, so the failure is not limited to one request.
     */
    SECRET_DECRYPT_FAILED("Das hinterlegte Geheimnis konnte nicht entschlüsselt werden. Der Zugang ist damit unbrauchbar."),
    /**
     * The text covers an installation without a GitHub application, where no account can be
     * connected.
     */
    GITHUB_NOT_CONFIGURED("Für diese Installation ist keine GitHub-Anwendung eingerichtet. Es kann kein Konto verbunden werden."),
    /**
     * The text says no account was connected.
     */
    GITHUB_AUTH_FAILED("GitHub hat die Anmeldung abgelehnt. Es wurde kein Konto verbunden."),
    /**
     * The text says the sign-in is still pending.
     */
    GITHUB_AUTH_PENDING("Die Anmeldung bei GitHub steht noch aus."),
    /**
     * The text says nothing was changed.
     */
    GITHUB_API_FAILED("GitHub hat die Anfrage nicht beantwortet. Es wurde nichts geändert."),
    /**
     * The text says the account was not disconnected while repositories still point to it.
     */
    GITHUB_ACCOUNT_IN_USE("Auf das Konto zeigen noch Repositories. Es wurde nicht getrennt."),

    // Git-Provider
    GIT_PROVIDER_NOT_FOUND("Diesen Git-Anbieter gibt es nicht, oder er ist abgeschaltet. Es wurde nichts geändert."),
    /**
     * The text covers a provider that cannot be reached, and says nothing was changed.
     */
    GIT_PROVIDER_UNREACHABLE("Der Git-Anbieter ist nicht erreichbar. Es wurde nichts geändert."),
    /**
     * The text covers a provider certificate that does not match its name.
     */
    GIT_PROVIDER_TLS("Das Zertifikat des Git-Anbieters passt nicht zu seinem Namen. Es wurde nichts geändert."),
    /**
     * The text covers a feature the provider does not offer.
     */
    GIT_PROVIDER_UNSUPPORTED("Diese Funktion gibt es bei diesem Git-Anbieter nicht. Es wurde nichts geändert."),
    /**
     * The text covers a provider that refused the access.
     */
    GIT_PROVIDER_AUTH_FAILED("Der Git-Anbieter hat den Zugang abgelehnt. Es wurde nichts geändert."),
    /**
     * The text covers a provider that did not answer the request.
     */
    GIT_PROVIDER_API_FAILED("Der Git-Anbieter hat die Anfrage nicht beantwortet. Es wurde nichts geändert."),
    /**
     * The text says the provider was left unchanged while accounts or repositories still hang on
     * it.
     */
    GIT_PROVIDER_IN_USE("An diesem Git-Anbieter hängen noch Konten oder Repositories. Er wurde nicht geändert."),

    // Repository umstellen
    GIT_SWITCH_TARGET_MISSING("Das Ziel-Repository oder sein Branch fehlt. Das Repository wurde nicht umgestellt."),

    // Git-Repository
    GIT_URL_INVALID("Die Adresse des Repositories ist nicht gültig. Es wurde nichts gespeichert."),
    /**
     * The text covers a target path that leads out of the domain's directory.
     */
    GIT_TARGET_INVALID("Der Zielpfad führt aus dem Verzeichnis der Domain heraus. Es wurde nichts gespeichert."),
    /**
     * The text allows at most one repository per directory.
     */
    GIT_TARGET_OVERLAP("In diesem Verzeichnis liegt bereits ein Repository. Es wurde nichts gespeichert."),
    /**
     * The text says the directory still holds its earlier content.
     */
    GIT_SYNC_FAILED("Der Stand konnte nicht geholt werden. Im Verzeichnis liegt weiterhin, was vorher da war."),
    /**
     * The text says the current state is unchanged after a conflict.
     */
    GIT_PULL_CONFLICT("Der neue Stand ließ sich nicht ohne Konflikt übernehmen. Der bisherige Stand ist unverändert."),
    /**
     * The text covers a filter pattern that is not valid.
     */
    GIT_FILTER_INVALID("Ein Filtermuster ist nicht gültig. Es wurde nichts gespeichert."),
    /**
     * The text says nothing was fetched because no account is stored for the repository.
     */
    GIT_ACCOUNT_MISSING("Für dieses Repository ist kein Konto mehr hinterlegt. Es wurde nichts geholt."),

    // Zertifikate für den Mailserver
    MAIL_CERT_FAILED("Das Zertifikat für den Mailserver konnte nicht ausgestellt werden. Postfix und Dovecot zeigen weiter das bisherige vor."),
    /**
     * The text says the rollout was not taken over and the earlier configuration stays active.
     */
    MAIL_CERT_MISSING("Für SMTP und IMAP ließ sich auf diesem Node kein brauchbares Zertifikat bereitstellen. Der Rollout wurde nicht übernommen, die bisherige Konfiguration bleibt aktiv."),
    /**
     * The text refuses a separate mail-server certificate under the panel's own name.
     */
    MAIL_NAME_WIE_PANEL("Der Mailserver kann nicht unter dem Namen des Panels ein eigenes Zertifikat bekommen. Es wurde nichts geändert."),

    // TLS fürs Control-Panel
    PANEL_HOST_UNKNOWN("Es ist kein Node bekannt, der das Panel ausliefert. Es wurde nichts geändert."),
    /**
     * The text says the earlier certificate still applies.
     */
    PANEL_CERT_FAILED("Das Zertifikat des Panels konnte nicht eingespielt werden. Das bisherige gilt weiter."),

    // Netzzugang der Datenbanken
    DB_SOURCE_INVALID("Die angegebene Quelle ist keine gültige IP-Adresse und kein Netz. Es wurde nichts gespeichert."),
    /**
     * The text says nothing was saved when the host lies outside the database's reach.
     */
    DB_HOST_OUTSIDE_ACCESS("Der Host liegt außerhalb der Erreichbarkeit dieser Datenbank. Es wurde nichts gespeichert."),
    /**
     * The text refuses a change that would leave existing users unable to reach the database.
     */
    DB_ACCESS_NARROWS("Die Datenbank wäre danach für bestehende Benutzer nicht mehr erreichbar. Es wurde nichts geändert."),

    // PHP
    PHP_WERT_UNGUELTIG("Einer der PHP-Werte liegt außerhalb des zulässigen Bereichs. Es wurde nichts gespeichert; für die Domain gelten weiter die bisherigen Werte."),
    /**
     * Example: an upload limit of 64M with a request limit of 32M means any upload between 32M and
     * 64M fails. The text says such a pair is not saved.
     */
    PHP_UPLOAD_GROESSER_ALS_POST("Die maximale Uploadgröße ist größer als die maximale Größe einer Anfrage — damit schlägt jeder Upload dazwischen fehl. Es wurde nichts gespeichert."),
    /**
     * The text covers a domain that does not run PHP.
     */
    PHP_NICHT_DIE_LAUFZEIT("Diese Domain läuft nicht mit PHP. Es wurde nichts geändert."),
    /**
     * The text requires each free PHP line to be an assignment that PHP can read.
     */
    PHP_ZEILE_UNGUELTIG("Eine der freien PHP-Zeilen ist keine Zuweisung, die PHP lesen kann. Es wurde nichts gespeichert; es gelten weiter die bisherigen Zeilen."),
    /**
     * The text refuses directives that already have their own field.
     */
    PHP_DIREKTIVE_HAT_FELD("Für diese Direktive gibt es ein eigenes Feld. Es wurde nichts gespeichert; es gelten weiter die bisherigen Zeilen."),
    /**
     * The text covers directives refused in the free lines.
     */
    PHP_DIREKTIVE_GESPERRT("Diese Direktive lässt Kastra in den freien Zeilen nicht zu. Es wurde nichts gespeichert; es gelten weiter die bisherigen Zeilen."),
    /**
     * The text covers directives that can only be set in the general PHP configuration, not per
     * domain.
     */
    PHP_DIREKTIVE_NUR_ALLGEMEIN("Diese Direktive lässt sich nur in der allgemeinen PHP-Konfiguration setzen, nicht je Domain. Es wurde nichts gespeichert; für die Domain gelten weiter die bisherigen Zeilen."),
    /**
     * The text covers directives unknown to the domain's PHP version.
     */
    PHP_DIREKTIVE_UNBEKANNT("Die PHP-Fassung dieser Domain kennt diese Direktive nicht. Es wurde nichts gespeichert; für die Domain gelten weiter die bisherigen Zeilen."),
    /**
     * The same upload-versus-request rule as PHP_UPLOAD_GROESSER_ALS_POST, checked across every
     * domain when the general configuration changes.
     */
    PHP_ALLGEMEIN_KONFLIKT("Mit dieser Änderung wäre bei mindestens einer Domain die Uploadgröße größer als die Größe einer Anfrage. Es wurde nichts gespeichert; es gilt weiter die bisherige allgemeine Konfiguration."),

    // Webserver-Einstellungen
    WEBSERVER_WERT_UNGUELTIG("Einer der Webserver-Werte liegt außerhalb des zulässigen Bereichs. Es wurde nichts gespeichert; für die Domain gelten weiter die bisherigen Werte."),

    // Eigene Fehlerseiten
    FEHLERSEITE_CODE_UNBEKANNT("Für diesen Statuscode lässt sich keine eigene Seite hinterlegen. Es wurde nichts gespeichert; es gelten weiter die bisherigen Seiten."),
    /**
     * The text says nothing was saved.
     */
    FEHLERSEITE_ZU_GROSS("Die Fehlerseite ist zu groß. Es wurde nichts gespeichert; es gilt weiter die bisherige Seite."),
    /**
     * The text says an empty page would be served as a white page, so it is not saved.
     */
    FEHLERSEITE_LEER("Eine Fehlerseite ohne Inhalt würde als weiße Seite ausgeliefert. Es wurde nichts gespeichert."),
    /**
     * The text says nothing was changed.
     */
    FEHLERSEITE_NICHT_VORHANDEN("Für diesen Statuscode ist keine eigene Seite hinterlegt. Es wurde nichts geändert."),

    // Wartungsmodus
    WARTUNG_AUSNAHME_UNGUELTIG("Eine der Ausnahmen ist keine gültige IP-Adresse und kein gültiges Netz. Es wurde nichts gespeichert; der Wartungsmodus bleibt, wie er war."),
    /**
     * The text says the maintenance mode stays as it was.
     */
    WARTUNG_ZU_VIELE_AUSNAHMEN("Es sind zu viele Ausnahmen eingetragen. Es wurde nichts gespeichert; der Wartungsmodus bleibt, wie er war."),

    // open_basedir
    OPEN_BASEDIR_PFAD_UNGUELTIG("Ein zusätzlicher Pfad ist nicht gültig. Es wurde nichts gespeichert; für die Domain gilt weiter die bisherige Grenze."),
    /**
     * The text refuses a path that would lift the limit instead of widening it.
     */
    OPEN_BASEDIR_ZU_WEIT("Der Pfad hebt die Grenze auf, statt sie zu erweitern. Es wurde nichts gespeichert; für die Domain gilt weiter die bisherige Grenze."),

    // Maildomain: Alias, Postfach, Slot-Limit
    MAIL_ALIAS_ZIEL_UNGUELTIG("Mindestens ein Ziel der Weiterleitung ist keine gültige Adresse. Es wurde nichts gespeichert."),
    /**
     * The text covers a mailbox size that is not allowed.
     */
    MAILBOX_QUOTA_INVALID("Die angegebene Postfachgröße ist nicht zulässig. Es wurde nichts geändert."),
    /**
     * The text says no mailbox was created.
     */
    MAILBOX_LIMIT_REACHED("Der Tarif dieser Subscription erlaubt keine weiteren Postfächer. Es wurde keines angelegt."),

    // Abgelaufener Git-Zugang
    GITHUB_TOKEN_EXPIRED("Der Zugang zu diesem Git-Konto gilt nicht mehr. Es wurde nichts geändert."),
    /**
     * The text says the account has no access until it is connected again.
     */
    GITHUB_TOKEN_REFRESH_FAILED("Der abgelaufene Zugang zu diesem Git-Konto ließ sich nicht erneuern. Es wurde nichts geändert; das Konto ist bis zum erneuten Verbinden ohne Zugang."),

    // Datenbanken
    DB_CONTAINER_NETZ_UNBEKANNT("Für diesen Node ist kein Container-Netz bekannt. Es wurde nichts gespeichert; die Datenbank bleibt wie bisher erreichbar."),
    /**
     * The text says the previous password still applies.
     */
    DB_PASSWORT_UNGUELTIG("Das angegebene Passwort ist nicht zulässig. Es wurde nichts geändert; das bisherige gilt weiter."),
    /**
     * The text says the container only gets what belongs to the domain.
     */
    DB_NICHT_ZUGEWIESEN("Diese Datenbank ist der Domain nicht zugewiesen. Es wurde nichts geändert; an den Container kommt nur, was der Domain gehört."),

    // Composer
    COMPOSER_DIR_INVALID("Das angegebene Verzeichnis führt aus dem Verzeichnis der Domain heraus. Es wurde nichts gespeichert."),
    /**
     * The text says nothing was changed when the file could not be read.
     */
    COMPOSER_READ_FAILED("Die composer.json dieser Domain war nicht lesbar. Es wurde nichts geändert."),
    /**
     * The text says the existing file still applies when the content is not valid JSON.
     */
    COMPOSER_JSON_INVALID("Der Inhalt ist kein gültiges JSON. Es wurde nichts geschrieben; die bisherige composer.json gilt weiter."),
    /**
     * The text says the previous content still applies when writing fails.
     */
    COMPOSER_SAVE_FAILED("Die composer.json konnte nicht geschrieben werden. Es gilt weiter, was vorher da war."),
    /**
     * The text says the directory still holds its earlier content.
     */
    COMPOSER_RUN_FAILED("Composer ist fehlgeschlagen. Im Verzeichnis der Domain liegt weiterhin, was vorher da war."),
    /**
     * The text reports that Composer is not set up on the node.
     */
    COMPOSER_MISSING("Composer ist auf diesem Node nicht eingerichtet. Es wurde nichts ausgeführt."),
    /**
     * The text covers an action that does not exist.
     */
    COMPOSER_ACTION_UNKNOWN("Diese Composer-Aktion gibt es nicht. Es wurde nichts ausgeführt."),

    // Autoritativer DNS-Dienst auf den Nodes
    DNS_LISTEN_UNBEKANNT("Mindestens eine Adresse gehört diesem Node nicht. Es wurde nichts gespeichert; der Nameserver antwortet weiter auf den bisherigen Adressen."),
    /**
     * The text says the zones still point to the previous address.
     */
    DNS_ADRESSE_UNGUELTIG("Das ist keine gültige IP-Adresse. Es wurde nichts gespeichert; die Zonen zeigen weiter auf die bisherige Adresse."),

    // Begrenzung gleichzeitiger Aufrufe
    ZU_VIELE_GLEICHZEITIGE_AUFRUFE("Zu viele gleichzeitige Anfragen dieser Sitzung. Es wurde nichts geändert."),

    // Protokolle und Protokollfristen
    LOG_AUFBEWAHRUNG_UNGUELTIG("Die Aufbewahrung muss zwischen 1 und 3650 Tagen liegen. Es wurde nichts gespeichert; es gilt weiter die bisherige Frist."),
    /**
     * The retention text above puts its range of 1 to 3650 days into its wording, so 0 or 3651 is
     * refused, and changing that range also means changing the text.
     */
    LOG_MAX_UNGUELTIG("Die Größe, ab der vorzeitig gedreht wird, ist nicht zulässig. Es wurde nichts gespeichert; es gilt weiter der bisherige Wert."),
    /**
     * The text says nothing was deleted.
     */
    LOG_AUFRAEUMEN_FEHLGESCHLAGEN("Das Aufräumen der Protokolle ist fehlgeschlagen. Es wurde nichts gelöscht; die Protokolle liegen unverändert da."),
    /**
     * Unlike most codes, this one reports a lookup that could not be answered, and says the
     * configured retention periods are unaffected.
     */
    LOG_BELEGUNG_UNBEKANNT("Der Node hat nicht geantwortet; wie viel die Protokolle belegen, ist gerade nicht zu ermitteln. An den eingestellten Fristen ändert das nichts."),

    // ACME per Kastra-DNS-API
    ACME_DNS_NICHT_EINGERICHTET("Für diese Installation ist keine ACME-Zone festgelegt. Es wurde nichts angelegt; bestehende Delegationen bleiben, wie sie sind."),
    /**
     * The text explains that without an authoritative name server there is no place for the
     * records.
     */
    ACME_DNS_KEIN_DNS_NODE("Es gibt keinen Node mit der Rolle dns. Es wurde nichts angelegt; ohne autoritativen Nameserver gäbe es keinen Ort für die Einträge."),
    /**
     * The text covers an allowed address that is not a valid IP or network.
     */
    ACME_DNS_ADRESSE_UNGUELTIG("Eine der erlaubten Adressen ist keine gültige IP-Adresse und kein gültiges Netz. Es wurde nichts gespeichert."),
    /**
     * The text covers a domain that already has the maximum number of delegations.
     */
    ACME_DNS_ZU_VIELE("Für diese Domain bestehen bereits so viele Delegationen, wie zulässig sind. Es wurde keine weitere angelegt."),
    /**
     * The text says the CNAME goes in at the previous provider, because the panel does not run
     * this domain's zone.
     */
    ACME_DNS_CNAME_NICHT_MOEGLICH("Kastra führt die Zone dieser Domain nicht. Es wurde nichts angelegt; der CNAME wird beim bisherigen Anbieter eingetragen."),
    /**
     * The text refuses a second record under a name already in use, because a CNAME next to it
     * would not resolve.
     */
    ACME_DNS_CNAME_BESETZT("Unter diesem Namen steht bereits ein Eintrag. Es wurde nichts geändert; ein zweiter CNAME daneben wäre nicht auflösbar."),
    /**
     * The text says the zone keeps its previous content.
     */
    ACME_DNS_SCHREIBEN_FEHLGESCHLAGEN("Der Eintrag ließ sich nicht setzen. In der Zone steht weiter, was vorher da war."),

    // Paketbestand und Sicherheitslücken
    BESTAND_AGENT_ZU_ALT("Der Agent dieses Nodes kann seinen Paketbestand noch nicht melden. Der Node wird nicht auf Sicherheitslücken geprüft, bis der Agent aktualisiert ist."),
    /**
     * The text says the last inventory that could be read still applies.
     */
    BESTAND_NICHT_LESBAR("Der Node hat einen Paketbestand geliefert, der sich nicht lesen ließ. Es gilt weiter der zuletzt gelesene Bestand."),
    /**
     * The text says nothing is acknowledged without a reason.
     */
    BEFUND_GRUND_FEHLT("Ohne Grund wird nichts quittiert. Der Befund bleibt offen und wird weiter gemeldet."),
    /**
     * The text covers findings that no update can fix.
     */
    AKTUALISIEREN_NICHT_MOEGLICH("Keiner der gewählten Befunde lässt sich mit einem Update beheben. Auf dem Node wurde nichts geändert."),
    /**
     * The text says nothing was acknowledged.
     */
    QUITTIERLISTE_LEER("Der Text enthält keine Quittierung, die sich lesen lässt. Es wurde nichts quittiert."),
    /**
     * Partial outcome: packages that apt installed before the abort stay installed, and the rest
     * keep their previous version.
     */
    PAKETE_AKTUALISIEREN_FEHLGESCHLAGEN("Die Pakete ließen sich nicht aktualisieren. Was apt bis zum Abbruch eingespielt hat, bleibt; die übrigen Pakete stehen auf ihrer bisherigen Fassung."),

    // Sicherheitsupdates
    UPDATES_TROCKENLAUF_FEHLGESCHLAGEN("Welche Sicherheitsupdates ausstehen, ließ sich nicht ermitteln. Eingespielt wurde nichts; Einstellungen und Neustart-Fenster gelten unverändert."),

    // Webmail
    WEBMAIL_NAME_RESERVIERT("Dieser Name gehört dem Webmail einer Maildomain. Es wurde nichts gespeichert."),
    /**
     * The text covers a mail domain without webmail under its own name.
     */
    WEBMAIL_ZERTIFIKAT_KEIN_NAME("Diese Maildomain hat kein Webmail unter eigenem Namen und damit auch kein Zertifikat dafür. Es wurde nichts geändert."),
    /**
     * The text says the previous certificate stays in use.
     */
    WEBMAIL_ZERTIFIKAT_NICHT_AUSGESTELLT("Das Zertifikat für das Webmail wurde nicht ausgestellt. Das bisherige bleibt in Gebrauch."),

    // Autoconfig und Autodiscover
    SELBSTEINRICHTUNG_KEIN_NAME("Diese Maildomain liefert unter autoconfig und autodiscover nichts aus und braucht dort deshalb weder Zertifikat noch DNS-Eintrag. Es wurde nichts geändert."),
    /**
     * The text says the previous certificate stays in use.
     */
    SELBSTEINRICHTUNG_ZERTIFIKAT_NICHT_AUSGESTELLT("Das Zertifikat für autoconfig und autodiscover wurde nicht ausgestellt. Das bisherige bleibt in Gebrauch."),
    /**
     * The text covers a domain whose DNS zone the panel does not run.
     */
    SELBSTEINRICHTUNG_KEINE_ZONE("Für diese Domain führt Kastra keine DNS-Zone. Es wurde nichts eingetragen."),

    // Selbstbedienung im Postfach
    POSTFACH_LINK_UNGUELTIG("Der Link ist abgelaufen, wurde schon benutzt oder ist unvollständig. Es wurde nichts geändert."),
    /**
     * The text says nothing was saved.
     */
    POSTFACH_ANMELDUNG_FEHLGESCHLAGEN("Adresse oder Passwort stimmen nicht. Es wurde nichts gespeichert."),
    /**
     * The text reports too many attempts in a short time.
     */
    POSTFACH_ZU_VIELE_VERSUCHE("Zu viele Versuche in kurzer Zeit. Es wurde nichts geändert."),
    /**
     * The text covers an address unfit as a fallback address.
     */
    POSTFACH_ERSATZ_UNGUELTIG("Diese Adresse taugt nicht als Ersatzadresse. Es wurde nichts gespeichert."),
    /**
     * Partial outcome: the fallback address is stored but only counts once it is confirmed.
     */
    POSTFACH_MAIL_NICHT_VERSENDET("Die Mail an die Ersatzadresse ließ sich nicht verschicken. Die Adresse ist gespeichert, zählt aber erst nach der Bestätigung."),
    /**
     * The text says a second factor is set up, so nothing goes ahead without a code.
     */
    POSTFACH_CODE_NOETIG("Für dieses Postfach ist ein zweiter Faktor eingerichtet. Ohne Code geht es nicht weiter; es wurde nichts geändert."),
    /**
     * The text says nothing was changed.
     */
    POSTFACH_CODE_FALSCH("Der Code stimmt nicht. Es wurde nichts geändert."),
    /**
     * The text says nothing was changed.
     */
    POSTFACH_SITZUNG_ABGELAUFEN("Die Anmeldung auf dieser Seite ist abgelaufen. Es wurde nichts geändert."),
    /**
     * This and the next code carry the mail domain's rules for the second factor: one forbids it,
     * the other makes it mandatory.
     */
    POSTFACH_ZWEI_FAKTOR_AUS("Die Maildomain lässt keinen zweiten Faktor und keine App-Passwörter zu. Es wurde nichts geändert."),
    /**
     * The text says the second factor stays switched on.
     */
    POSTFACH_ZWEI_FAKTOR_PFLICHT("Die Maildomain schreibt den zweiten Faktor vor. Er bleibt eingeschaltet."),
    /**
     * The text says no further app password was created.
     */
    POSTFACH_APP_PASSWOERTER_VOLL("Dieses Postfach hat schon die größte Zahl an App-Passwörtern. Es wurde keines angelegt."),

    // Auswertungen und Berichte
    BERICHT_NICHT_GEFUNDEN("Diesen Bericht gibt es nicht oder er gehört einem anderen Benutzer. Es wurde nichts geändert."),
    /**
     * The text says the report was not saved.
     */
    BERICHT_UMFANG_FREMD("Die Auswahl nennt etwas, das dieses Konto nicht sehen darf. Der Bericht wurde nicht gespeichert."),
    /**
     * The text says the report was not saved.
     */
    BERICHT_EMPFAENGER_UNGUELTIG("Die Empfänger des Berichts sind nicht lesbar. Der Bericht wurde nicht gespeichert."),
    /**
     * The text says the report's settings stay as they are.
     */
    BERICHT_VERSAND_FEHLGESCHLAGEN("Der Bericht konnte nicht verschickt werden. Seine Einstellungen bleiben, wie sie sind."),

    // Geo-Sperre
    GEO_ABRUF_FEHLGESCHLAGEN("Die Länderdaten ließen sich nicht abrufen. Es gilt weiter der bisherige Stand."),
    /**
     * Both geo codes say the previous data still applies.
     */
    GEO_DATEI_UNLESBAR("Die Datei mit den Länderdaten hat nicht die erwartete Form. Es gilt weiter der bisherige Stand."),

    // Sicherheitsbericht und Angriffe
    SICHERHEIT_SAMMELN_FAILED("Die Angriffe dieses Nodes ließen sich nicht lesen. Die Berichte zeigen den Stand vom letzten erfolgreichen Lauf.");

    /**
     * Set once by the constructor and never reassigned, so each constant keeps the same text for
     * the life of the class.
     */
    private final String defaultMessage;

    /**
     * Enum constructors are implicitly private, so only the constant declarations above can call
     * this one, once each, during class initialisation.
     */
    ErrorCode(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    /**
     * Returns the text stored for this constant. Every call on the same constant returns the same
     * String reference.
     */
    public String defaultMessage() {
        return defaultMessage;
    }
}
