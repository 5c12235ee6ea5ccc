/*
 * Defines the set of command kinds as a protobuf enum and converts between each constant and its
 * integer wire number in both directions. Each constant stores its number in the final field
 * value, getNumber reads it back, and forNumber turns a number into a constant through one switch,
 * which the shared internalValueMap also hands to the protobuf runtime. The reflection side,
 * getValueDescriptor and valueOf(EnumValueDescriptor), pairs constants with descriptor entries by
 * position, so the order in which constants are declared must match the order of values in the
 * enum's descriptor. UNRECOGNIZED stands outside both mappings: it has no usable number and no
 * descriptor entry, and the methods that would need one throw for it.
 */
package com.galrono.kastra.grpc.v1;

/**
 * Protobuf enum {@code CommandType}
 */
public enum CommandType
    implements com.google.protobuf.ProtocolMessageEnum {
  /**
   * <code>COMMAND_UNSPECIFIED = 0;</code>
   */
  COMMAND_UNSPECIFIED(0),
  /**
   * <code>COMMAND_CERT_ISSUE = 10;</code>
   */
  COMMAND_CERT_ISSUE(10),
  /**
   * <code>COMMAND_CERT_RENEW = 11;</code>
   */
  COMMAND_CERT_RENEW(11),
  /**
   * <code>COMMAND_CERT_LIST = 13;</code>
   */
  COMMAND_CERT_LIST(13),
  /**
   * <code>COMMAND_PANEL_CERT_ISSUE = 145;</code>
   */
  COMMAND_PANEL_CERT_ISSUE(145),
  /**
   * <code>COMMAND_PANEL_CERT_INSTALL = 146;</code>
   */
  COMMAND_PANEL_CERT_INSTALL(146),
  /**
   * <code>COMMAND_PANEL_CERT_STATUS = 147;</code>
   */
  COMMAND_PANEL_CERT_STATUS(147),
  /**
   * <code>COMMAND_DB_CREATE = 20;</code>
   */
  COMMAND_DB_CREATE(20),
  /**
   * <code>COMMAND_DB_DROP = 21;</code>
   */
  COMMAND_DB_DROP(21),
  /**
   * <code>COMMAND_DB_USER_UPSERT = 22;</code>
   */
  COMMAND_DB_USER_UPSERT(22),
  /**
   * <code>COMMAND_DB_USER_DROP = 23;</code>
   */
  COMMAND_DB_USER_DROP(23),
  /**
   * <code>COMMAND_DB_DUMP = 24;</code>
   */
  COMMAND_DB_DUMP(24),
  /**
   * <code>COMMAND_DB_IMPORT = 25;</code>
   */
  COMMAND_DB_IMPORT(25),
  /**
   * <code>COMMAND_DB_SIZES = 26;</code>
   */
  COMMAND_DB_SIZES(26),
  /**
   * <code>COMMAND_DB_USER_EXPORT = 94;</code>
   */
  COMMAND_DB_USER_EXPORT(94),
  /**
   * <code>COMMAND_DB_USER_RESTORE = 95;</code>
   */
  COMMAND_DB_USER_RESTORE(95),
  /**
   * <code>COMMAND_CONTAINER_DB_STATUS = 161;</code>
   */
  COMMAND_CONTAINER_DB_STATUS(161),
  /**
   * <code>COMMAND_DB_USER_HOSTS = 158;</code>
   */
  COMMAND_DB_USER_HOSTS(158),
  /**
   * <code>COMMAND_DB_ZUGRIFF_STATUS = 159;</code>
   */
  COMMAND_DB_ZUGRIFF_STATUS(159),
  /**
   * <code>COMMAND_DB_ZUGRIFF_TEST = 160;</code>
   */
  COMMAND_DB_ZUGRIFF_TEST(160),
  /**
   * <code>COMMAND_PMA_OPEN = 27;</code>
   */
  COMMAND_PMA_OPEN(27),
  /**
   * <code>COMMAND_PMA_CLOSE = 28;</code>
   */
  COMMAND_PMA_CLOSE(28),
  /**
   * <code>COMMAND_BACKUP_RUN = 30;</code>
   */
  COMMAND_BACKUP_RUN(30),
  /**
   * <code>COMMAND_BACKUP_SNAPSHOTS = 31;</code>
   */
  COMMAND_BACKUP_SNAPSHOTS(31),
  /**
   * <code>COMMAND_BACKUP_BROWSE = 32;</code>
   */
  COMMAND_BACKUP_BROWSE(32),
  /**
   * <code>COMMAND_BACKUP_RESTORE = 33;</code>
   */
  COMMAND_BACKUP_RESTORE(33),
  /**
   * <code>COMMAND_STORAGE_TEST = 34;</code>
   */
  COMMAND_STORAGE_TEST(34),
  /**
   * <code>COMMAND_BACKUP_RESTORE_TEST = 36;</code>
   */
  COMMAND_BACKUP_RESTORE_TEST(36),
  /**
   * <code>COMMAND_NODE_DEPLOY = 40;</code>
   */
  COMMAND_NODE_DEPLOY(40),
  /**
   * <code>COMMAND_NODE_RESTART = 41;</code>
   */
  COMMAND_NODE_RESTART(41),
  /**
   * <code>COMMAND_PODMAN_UP = 50;</code>
   */
  COMMAND_PODMAN_UP(50),
  /**
   * <code>COMMAND_PODMAN_DOWN = 51;</code>
   */
  COMMAND_PODMAN_DOWN(51),
  /**
   * <code>COMMAND_PODMAN_PS = 52;</code>
   */
  COMMAND_PODMAN_PS(52),
  /**
   * <code>COMMAND_PODMAN_LOGS = 53;</code>
   */
  COMMAND_PODMAN_LOGS(53),
  /**
   * <code>COMMAND_PODMAN_STATUS = 54;</code>
   */
  COMMAND_PODMAN_STATUS(54),
  /**
   * <code>COMMAND_PODMAN_INSTALL = 55;</code>
   */
  COMMAND_PODMAN_INSTALL(55),
  /**
   * <code>COMMAND_SERVICE_STATUS = 61;</code>
   */
  COMMAND_SERVICE_STATUS(61),
  /**
   * <code>COMMAND_FACTS = 62;</code>
   */
  COMMAND_FACTS(62),
  /**
   * <code>COMMAND_SSH_OVERVIEW = 63;</code>
   */
  COMMAND_SSH_OVERVIEW(63),
  /**
   * <code>COMMAND_DRIFT_CHECK = 65;</code>
   */
  COMMAND_DRIFT_CHECK(65),
  /**
   * <code>COMMAND_AGENT_UPDATE = 66;</code>
   */
  COMMAND_AGENT_UPDATE(66),
  /**
   * <code>COMMAND_FILE_LIST = 70;</code>
   */
  COMMAND_FILE_LIST(70),
  /**
   * <code>COMMAND_FILE_READ = 71;</code>
   */
  COMMAND_FILE_READ(71),
  /**
   * <code>COMMAND_FILE_WRITE = 72;</code>
   */
  COMMAND_FILE_WRITE(72),
  /**
   * <code>COMMAND_FILE_DELETE = 73;</code>
   */
  COMMAND_FILE_DELETE(73),
  /**
   * <code>COMMAND_FILE_MKDIR = 74;</code>
   */
  COMMAND_FILE_MKDIR(74),
  /**
   * <code>COMMAND_FILE_CHMOD = 75;</code>
   */
  COMMAND_FILE_CHMOD(75),
  /**
   * <code>COMMAND_FILE_EXTRACT = 76;</code>
   */
  COMMAND_FILE_EXTRACT(76),
  /**
   * <code>COMMAND_FILE_MOVE = 77;</code>
   */
  COMMAND_FILE_MOVE(77),
  /**
   * <code>COMMAND_FILE_COPY = 78;</code>
   */
  COMMAND_FILE_COPY(78),
  /**
   * <code>COMMAND_FILE_UPLOAD = 79;</code>
   */
  COMMAND_FILE_UPLOAD(79),
  /**
   * <code>COMMAND_FILE_UPLOAD_ABORT = 174;</code>
   */
  COMMAND_FILE_UPLOAD_ABORT(174),
  /**
   * <code>COMMAND_FILE_DOWNLOAD = 84;</code>
   */
  COMMAND_FILE_DOWNLOAD(84),
  /**
   * <code>COMMAND_FILE_COMPRESS = 85;</code>
   */
  COMMAND_FILE_COMPRESS(85),
  /**
   * <code>COMMAND_TRASH_LIST = 86;</code>
   */
  COMMAND_TRASH_LIST(86),
  /**
   * <code>COMMAND_TRASH_RESTORE = 87;</code>
   */
  COMMAND_TRASH_RESTORE(87),
  /**
   * <code>COMMAND_TRASH_EMPTY = 88;</code>
   */
  COMMAND_TRASH_EMPTY(88),
  /**
   * <code>COMMAND_PATH_BROWSE = 157;</code>
   */
  COMMAND_PATH_BROWSE(157),
  /**
   * <code>COMMAND_LOG_READ = 100;</code>
   */
  COMMAND_LOG_READ(100),
  /**
   * <code>COMMAND_FTP_LOG = 171;</code>
   */
  COMMAND_FTP_LOG(171),
  /**
   * <code>COMMAND_FTP_CERT_ISSUE = 172;</code>
   */
  COMMAND_FTP_CERT_ISSUE(172),
  /**
   * <code>COMMAND_FTP_CERT_STATUS = 173;</code>
   */
  COMMAND_FTP_CERT_STATUS(173),
  /**
   * <code>COMMAND_TRAFFIC_COLLECT = 110;</code>
   */
  COMMAND_TRAFFIC_COLLECT(110),
  /**
   * <code>COMMAND_NFT_APPLY = 80;</code>
   */
  COMMAND_NFT_APPLY(80),
  /**
   * <code>COMMAND_CROWDSEC_DECISIONS = 81;</code>
   */
  COMMAND_CROWDSEC_DECISIONS(81),
  /**
   * <code>COMMAND_CROWDSEC_UNBAN = 82;</code>
   */
  COMMAND_CROWDSEC_UNBAN(82),
  /**
   * <code>COMMAND_CROWDSEC_BAN = 83;</code>
   */
  COMMAND_CROWDSEC_BAN(83),
  /**
   * <code>COMMAND_CROWDSEC_STATUS = 89;</code>
   */
  COMMAND_CROWDSEC_STATUS(89),
  /**
   * <code>COMMAND_CROWDSEC_ALERTS = 162;</code>
   */
  COMMAND_CROWDSEC_ALERTS(162),
  /**
   * <code>COMMAND_CROWDSEC_ALERT_DETAIL = 163;</code>
   */
  COMMAND_CROWDSEC_ALERT_DETAIL(163),
  /**
   * <code>COMMAND_WAF_HITS = 93;</code>
   */
  COMMAND_WAF_HITS(93),
  /**
   * <code>COMMAND_MAIL_QUEUE = 90;</code>
   */
  COMMAND_MAIL_QUEUE(90),
  /**
   * <code>COMMAND_MAIL_QUEUE_ACTION = 91;</code>
   */
  COMMAND_MAIL_QUEUE_ACTION(91),
  /**
   * <code>COMMAND_MAIL_REPUTATION = 111;</code>
   */
  COMMAND_MAIL_REPUTATION(111),
  /**
   * <code>COMMAND_MAIL_LOG = 152;</code>
   */
  COMMAND_MAIL_LOG(152),
  /**
   * <code>COMMAND_MAIL_IMPORT_TEST = 153;</code>
   */
  COMMAND_MAIL_IMPORT_TEST(153),
  /**
   * <code>COMMAND_MAIL_IMPORT = 154;</code>
   */
  COMMAND_MAIL_IMPORT(154),
  /**
   * <code>COMMAND_MAIL_CERT_ISSUE = 155;</code>
   */
  COMMAND_MAIL_CERT_ISSUE(155),
  /**
   * <code>COMMAND_MAIL_CERT_STATUS = 156;</code>
   */
  COMMAND_MAIL_CERT_STATUS(156),
  /**
   * <code>COMMAND_UPDATES_STATUS = 112;</code>
   */
  COMMAND_UPDATES_STATUS(112),
  /**
   * <code>COMMAND_PACKAGE_VERSIONS = 113;</code>
   */
  COMMAND_PACKAGE_VERSIONS(113),
  /**
   * <code>COMMAND_AV_STATUS = 114;</code>
   */
  COMMAND_AV_STATUS(114),
  /**
   * <code>COMMAND_AV_SCAN = 115;</code>
   */
  COMMAND_AV_SCAN(115),
  /**
   * <code>COMMAND_QUARANTINE_RESTORE = 117;</code>
   */
  COMMAND_QUARANTINE_RESTORE(117),
  /**
   * <code>COMMAND_QUARANTINE_DELETE = 118;</code>
   */
  COMMAND_QUARANTINE_DELETE(118),
  /**
   * <code>COMMAND_QUARANTINE_BESTAND = 196;</code>
   */
  COMMAND_QUARANTINE_BESTAND(196),
  /**
   * <code>COMMAND_APPARMOR_STATUS = 119;</code>
   */
  COMMAND_APPARMOR_STATUS(119),
  /**
   * <code>COMMAND_APP_INSTALL = 148;</code>
   */
  COMMAND_APP_INSTALL(148),
  /**
   * <code>COMMAND_APP_CATALOG = 149;</code>
   */
  COMMAND_APP_CATALOG(149),
  /**
   * <code>COMMAND_DISTRO_PRECHECK = 150;</code>
   */
  COMMAND_DISTRO_PRECHECK(150),
  /**
   * <code>COMMAND_DKIM_ROTATE = 92;</code>
   */
  COMMAND_DKIM_ROTATE(92),
  /**
   * <code>COMMAND_PHP_VERSIONS = 151;</code>
   */
  COMMAND_PHP_VERSIONS(151),
  /**
   * <code>COMMAND_PHP_INSTALL = 124;</code>
   */
  COMMAND_PHP_INSTALL(124),
  /**
   * <code>COMMAND_PHP_REMOVE = 125;</code>
   */
  COMMAND_PHP_REMOVE(125),
  /**
   * <code>COMMAND_PHP_EXT_INSTALL = 126;</code>
   */
  COMMAND_PHP_EXT_INSTALL(126),
  /**
   * <code>COMMAND_PHP_EXT_REMOVE = 127;</code>
   */
  COMMAND_PHP_EXT_REMOVE(127),
  /**
   * <code>COMMAND_PHP_SOURCE = 137;</code>
   */
  COMMAND_PHP_SOURCE(137),
  /**
   * <code>COMMAND_APACHE_MODULES = 138;</code>
   */
  COMMAND_APACHE_MODULES(138),
  /**
   * <code>COMMAND_COMPONENT_STATUS = 139;</code>
   */
  COMMAND_COMPONENT_STATUS(139),
  /**
   * <code>COMMAND_COMPONENT_INSTALL = 140;</code>
   */
  COMMAND_COMPONENT_INSTALL(140),
  /**
   * <code>COMMAND_COMPONENT_CONTROL = 141;</code>
   */
  COMMAND_COMPONENT_CONTROL(141),
  /**
   * <code>COMMAND_GIT_SYNC = 142;</code>
   */
  COMMAND_GIT_SYNC(142),
  /**
   * <code>COMMAND_GIT_STATUS = 143;</code>
   */
  COMMAND_GIT_STATUS(143),
  /**
   * <code>COMMAND_COMPOSER_STATUS = 164;</code>
   */
  COMMAND_COMPOSER_STATUS(164),
  /**
   * <code>COMMAND_COMPOSER_SAVE = 165;</code>
   */
  COMMAND_COMPOSER_SAVE(165),
  /**
   * <code>COMMAND_COMPOSER_RUN = 166;</code>
   */
  COMMAND_COMPOSER_RUN(166),
  /**
   * <code>COMMAND_WANDERUNG = 144;</code>
   */
  COMMAND_WANDERUNG(144),
  /**
   * <code>COMMAND_NODE_VERSIONS = 128;</code>
   */
  COMMAND_NODE_VERSIONS(128),
  /**
   * <code>COMMAND_NODE_INSTALL = 129;</code>
   */
  COMMAND_NODE_INSTALL(129),
  /**
   * <code>COMMAND_NODE_REMOVE = 130;</code>
   */
  COMMAND_NODE_REMOVE(130),
  /**
   * <code>COMMAND_WILDFLY_STATUS = 131;</code>
   */
  COMMAND_WILDFLY_STATUS(131),
  /**
   * <code>COMMAND_WILDFLY_INSTALL = 132;</code>
   */
  COMMAND_WILDFLY_INSTALL(132),
  /**
   * <code>COMMAND_WILDFLY_REMOVE = 133;</code>
   */
  COMMAND_WILDFLY_REMOVE(133),
  /**
   * <code>COMMAND_WILDFLY_CONTROL = 134;</code>
   */
  COMMAND_WILDFLY_CONTROL(134),
  /**
   * <code>COMMAND_WILDFLY_USER = 135;</code>
   */
  COMMAND_WILDFLY_USER(135),
  /**
   * <code>COMMAND_WILDFLY_PROXY = 136;</code>
   */
  COMMAND_WILDFLY_PROXY(136),
  /**
   * <code>COMMAND_WILDFLY_CONFIG_READ = 167;</code>
   */
  COMMAND_WILDFLY_CONFIG_READ(167),
  /**
   * <code>COMMAND_WILDFLY_CONFIG_WRITE = 168;</code>
   */
  COMMAND_WILDFLY_CONFIG_WRITE(168),
  /**
   * <code>COMMAND_BACKUP_DB_RESTORE = 169;</code>
   */
  COMMAND_BACKUP_DB_RESTORE(169),
  /**
   * <code>COMMAND_BACKUP_CHECK = 170;</code>
   */
  COMMAND_BACKUP_CHECK(170),
  /**
   * <code>COMMAND_LOG_BELEGUNG = 175;</code>
   */
  COMMAND_LOG_BELEGUNG(175),
  /**
   * <code>COMMAND_LOG_AUFRAEUMEN = 176;</code>
   */
  COMMAND_LOG_AUFRAEUMEN(176),
  /**
   * <code>COMMAND_DNS_TXT_SETZEN = 177;</code>
   */
  COMMAND_DNS_TXT_SETZEN(177),
  /**
   * <code>COMMAND_MAIL_STATISTIK = 178;</code>
   */
  COMMAND_MAIL_STATISTIK(178),
  /**
   * <code>COMMAND_BESTAND = 179;</code>
   */
  COMMAND_BESTAND(179),
  /**
   * <code>COMMAND_PAKETE_AKTUALISIEREN = 180;</code>
   */
  COMMAND_PAKETE_AKTUALISIEREN(180),
  /**
   * <code>COMMAND_DOMAIN_UEBERGEBEN = 181;</code>
   */
  COMMAND_DOMAIN_UEBERGEBEN(181),
  /**
   * <code>COMMAND_DOMAIN_UMZUG_PRUEFEN = 182;</code>
   */
  COMMAND_DOMAIN_UMZUG_PRUEFEN(182),
  /**
   * <code>COMMAND_CONTAINER_VOLUMES_EXPORT = 183;</code>
   */
  COMMAND_CONTAINER_VOLUMES_EXPORT(183),
  /**
   * <code>COMMAND_CONTAINER_VOLUMES_IMPORT = 184;</code>
   */
  COMMAND_CONTAINER_VOLUMES_IMPORT(184),
  /**
   * <code>COMMAND_WILDFLY_UEBERNEHMEN = 185;</code>
   */
  COMMAND_WILDFLY_UEBERNEHMEN(185),
  /**
   * <code>COMMAND_UMZUG_REPOSITORY_VERWERFEN = 186;</code>
   */
  COMMAND_UMZUG_REPOSITORY_VERWERFEN(186),
  /**
   * <code>COMMAND_PMA_PROXY = 187;</code>
   */
  COMMAND_PMA_PROXY(187),
  /**
   * <code>COMMAND_BACKUP_POSTFACH_RESTORE = 188;</code>
   */
  COMMAND_BACKUP_POSTFACH_RESTORE(188),
  /**
   * <code>COMMAND_MAIL_ARCHIV_ABHOLEN = 189;</code>
   */
  COMMAND_MAIL_ARCHIV_ABHOLEN(189),
  /**
   * <code>COMMAND_MAIL_ARCHIV_PRUEFEN = 190;</code>
   */
  COMMAND_MAIL_ARCHIV_PRUEFEN(190),
  /**
   * <code>COMMAND_MAIL_ARCHIV_LESEN = 191;</code>
   */
  COMMAND_MAIL_ARCHIV_LESEN(191),
  /**
   * <code>COMMAND_MAIL_ARCHIV_LOESCHEN = 192;</code>
   */
  COMMAND_MAIL_ARCHIV_LOESCHEN(192),
  /**
   * <code>COMMAND_MAIL_ARCHIV_AUFLOESEN = 193;</code>
   */
  COMMAND_MAIL_ARCHIV_AUFLOESEN(193),
  /**
   * <code>COMMAND_MAIL_BELEGUNG = 194;</code>
   */
  COMMAND_MAIL_BELEGUNG(194),
  /**
   * <code>COMMAND_MAIL_SIEVE_PRUEFEN = 195;</code>
   */
  COMMAND_MAIL_SIEVE_PRUEFEN(195),
  /**
   * <code>COMMAND_MAILDIR_NACHTRAGEN = 197;</code>
   */
  COMMAND_MAILDIR_NACHTRAGEN(197),
  /**
   * <code>COMMAND_SICHERHEIT_EREIGNISSE = 198;</code>
   */
  COMMAND_SICHERHEIT_EREIGNISSE(198),
  /**
   * <code>COMMAND_MOVE_ADOPT = 97;</code>
   */
  COMMAND_MOVE_ADOPT(97),
  /**
   * <code>COMMAND_MOVE_CLEANUP = 96;</code>
   */
  COMMAND_MOVE_CLEANUP(96),
  /**
   * Holds values whose wire number matches none of the cases in forNumber; its -1 is stored but
   * never handed out, since getNumber throws for this constant. It is declared last, so its
   * ordinal is one past the final real constant, which is why getValueDescriptor refuses it before
   * indexing. Because constants are grouped by topic rather than numeric order (COMMAND_CERT_LIST
   * with 13 is followed by COMMAND_PANEL_CERT_ISSUE with 145), ordinal and wire number are
   * unrelated and neither may stand in for the other.
   */
  UNRECOGNIZED(-1),
  /**
   * The semicolon closes the constant list before the static block and the fields. A new constant
   * must go above UNRECOGNIZED and at the position its value holds in the descriptor, because
   * ordinals drive getValueDescriptor and valueOf(EnumValueDescriptor) further down.
   */
  ;

  static {
    // Fails early if the protobuf runtime is older than the generated code expects
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
        com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
        4,
        36,
        2,
        "",
        "CommandType");
  }
  /**
   * <code>COMMAND_UNSPECIFIED = 0;</code>
   */
  public static final int COMMAND_UNSPECIFIED_VALUE = 0;
  /**
   * <code>COMMAND_CERT_ISSUE = 10;</code>
   */
  public static final int COMMAND_CERT_ISSUE_VALUE = 10;
  /**
   * <code>COMMAND_CERT_RENEW = 11;</code>
   */
  public static final int COMMAND_CERT_RENEW_VALUE = 11;
  /**
   * <code>COMMAND_CERT_LIST = 13;</code>
   */
  public static final int COMMAND_CERT_LIST_VALUE = 13;
  /**
   * <code>COMMAND_PANEL_CERT_ISSUE = 145;</code>
   */
  public static final int COMMAND_PANEL_CERT_ISSUE_VALUE = 145;
  /**
   * <code>COMMAND_PANEL_CERT_INSTALL = 146;</code>
   */
  public static final int COMMAND_PANEL_CERT_INSTALL_VALUE = 146;
  /**
   * <code>COMMAND_PANEL_CERT_STATUS = 147;</code>
   */
  public static final int COMMAND_PANEL_CERT_STATUS_VALUE = 147;
  /**
   * <code>COMMAND_DB_CREATE = 20;</code>
   */
  public static final int COMMAND_DB_CREATE_VALUE = 20;
  /**
   * <code>COMMAND_DB_DROP = 21;</code>
   */
  public static final int COMMAND_DB_DROP_VALUE = 21;
  /**
   * <code>COMMAND_DB_USER_UPSERT = 22;</code>
   */
  public static final int COMMAND_DB_USER_UPSERT_VALUE = 22;
  /**
   * <code>COMMAND_DB_USER_DROP = 23;</code>
   */
  public static final int COMMAND_DB_USER_DROP_VALUE = 23;
  /**
   * <code>COMMAND_DB_DUMP = 24;</code>
   */
  public static final int COMMAND_DB_DUMP_VALUE = 24;
  /**
   * <code>COMMAND_DB_IMPORT = 25;</code>
   */
  public static final int COMMAND_DB_IMPORT_VALUE = 25;
  /**
   * <code>COMMAND_DB_SIZES = 26;</code>
   */
  public static final int COMMAND_DB_SIZES_VALUE = 26;
  /**
   * <code>COMMAND_DB_USER_EXPORT = 94;</code>
   */
  public static final int COMMAND_DB_USER_EXPORT_VALUE = 94;
  /**
   * <code>COMMAND_DB_USER_RESTORE = 95;</code>
   */
  public static final int COMMAND_DB_USER_RESTORE_VALUE = 95;
  /**
   * <code>COMMAND_CONTAINER_DB_STATUS = 161;</code>
   */
  public static final int COMMAND_CONTAINER_DB_STATUS_VALUE = 161;
  /**
   * <code>COMMAND_DB_USER_HOSTS = 158;</code>
   */
  public static final int COMMAND_DB_USER_HOSTS_VALUE = 158;
  /**
   * <code>COMMAND_DB_ZUGRIFF_STATUS = 159;</code>
   */
  public static final int COMMAND_DB_ZUGRIFF_STATUS_VALUE = 159;
  /**
   * <code>COMMAND_DB_ZUGRIFF_TEST = 160;</code>
   */
  public static final int COMMAND_DB_ZUGRIFF_TEST_VALUE = 160;
  /**
   * <code>COMMAND_PMA_OPEN = 27;</code>
   */
  public static final int COMMAND_PMA_OPEN_VALUE = 27;
  /**
   * <code>COMMAND_PMA_CLOSE = 28;</code>
   */
  public static final int COMMAND_PMA_CLOSE_VALUE = 28;
  /**
   * <code>COMMAND_BACKUP_RUN = 30;</code>
   */
  public static final int COMMAND_BACKUP_RUN_VALUE = 30;
  /**
   * <code>COMMAND_BACKUP_SNAPSHOTS = 31;</code>
   */
  public static final int COMMAND_BACKUP_SNAPSHOTS_VALUE = 31;
  /**
   * <code>COMMAND_BACKUP_BROWSE = 32;</code>
   */
  public static final int COMMAND_BACKUP_BROWSE_VALUE = 32;
  /**
   * <code>COMMAND_BACKUP_RESTORE = 33;</code>
   */
  public static final int COMMAND_BACKUP_RESTORE_VALUE = 33;
  /**
   * <code>COMMAND_STORAGE_TEST = 34;</code>
   */
  public static final int COMMAND_STORAGE_TEST_VALUE = 34;
  /**
   * <code>COMMAND_BACKUP_RESTORE_TEST = 36;</code>
   */
  public static final int COMMAND_BACKUP_RESTORE_TEST_VALUE = 36;
  /**
   * <code>COMMAND_NODE_DEPLOY = 40;</code>
   */
  public static final int COMMAND_NODE_DEPLOY_VALUE = 40;
  /**
   * <code>COMMAND_NODE_RESTART = 41;</code>
   */
  public static final int COMMAND_NODE_RESTART_VALUE = 41;
  /**
   * <code>COMMAND_PODMAN_UP = 50;</code>
   */
  public static final int COMMAND_PODMAN_UP_VALUE = 50;
  /**
   * <code>COMMAND_PODMAN_DOWN = 51;</code>
   */
  public static final int COMMAND_PODMAN_DOWN_VALUE = 51;
  /**
   * <code>COMMAND_PODMAN_PS = 52;</code>
   */
  public static final int COMMAND_PODMAN_PS_VALUE = 52;
  /**
   * <code>COMMAND_PODMAN_LOGS = 53;</code>
   */
  public static final int COMMAND_PODMAN_LOGS_VALUE = 53;
  /**
   * <code>COMMAND_PODMAN_STATUS = 54;</code>
   */
  public static final int COMMAND_PODMAN_STATUS_VALUE = 54;
  /**
   * <code>COMMAND_PODMAN_INSTALL = 55;</code>
   */
  public static final int COMMAND_PODMAN_INSTALL_VALUE = 55;
  /**
   * <code>COMMAND_SERVICE_STATUS = 61;</code>
   */
  public static final int COMMAND_SERVICE_STATUS_VALUE = 61;
  /**
   * <code>COMMAND_FACTS = 62;</code>
   */
  public static final int COMMAND_FACTS_VALUE = 62;
  /**
   * <code>COMMAND_SSH_OVERVIEW = 63;</code>
   */
  public static final int COMMAND_SSH_OVERVIEW_VALUE = 63;
  /**
   * <code>COMMAND_DRIFT_CHECK = 65;</code>
   */
  public static final int COMMAND_DRIFT_CHECK_VALUE = 65;
  /**
   * <code>COMMAND_AGENT_UPDATE = 66;</code>
   */
  public static final int COMMAND_AGENT_UPDATE_VALUE = 66;
  /**
   * <code>COMMAND_FILE_LIST = 70;</code>
   */
  public static final int COMMAND_FILE_LIST_VALUE = 70;
  /**
   * <code>COMMAND_FILE_READ = 71;</code>
   */
  public static final int COMMAND_FILE_READ_VALUE = 71;
  /**
   * <code>COMMAND_FILE_WRITE = 72;</code>
   */
  public static final int COMMAND_FILE_WRITE_VALUE = 72;
  /**
   * <code>COMMAND_FILE_DELETE = 73;</code>
   */
  public static final int COMMAND_FILE_DELETE_VALUE = 73;
  /**
   * <code>COMMAND_FILE_MKDIR = 74;</code>
   */
  public static final int COMMAND_FILE_MKDIR_VALUE = 74;
  /**
   * <code>COMMAND_FILE_CHMOD = 75;</code>
   */
  public static final int COMMAND_FILE_CHMOD_VALUE = 75;
  /**
   * <code>COMMAND_FILE_EXTRACT = 76;</code>
   */
  public static final int COMMAND_FILE_EXTRACT_VALUE = 76;
  /**
   * <code>COMMAND_FILE_MOVE = 77;</code>
   */
  public static final int COMMAND_FILE_MOVE_VALUE = 77;
  /**
   * <code>COMMAND_FILE_COPY = 78;</code>
   */
  public static final int COMMAND_FILE_COPY_VALUE = 78;
  /**
   * <code>COMMAND_FILE_UPLOAD = 79;</code>
   */
  public static final int COMMAND_FILE_UPLOAD_VALUE = 79;
  /**
   * <code>COMMAND_FILE_UPLOAD_ABORT = 174;</code>
   */
  public static final int COMMAND_FILE_UPLOAD_ABORT_VALUE = 174;
  /**
   * <code>COMMAND_FILE_DOWNLOAD = 84;</code>
   */
  public static final int COMMAND_FILE_DOWNLOAD_VALUE = 84;
  /**
   * <code>COMMAND_FILE_COMPRESS = 85;</code>
   */
  public static final int COMMAND_FILE_COMPRESS_VALUE = 85;
  /**
   * <code>COMMAND_TRASH_LIST = 86;</code>
   */
  public static final int COMMAND_TRASH_LIST_VALUE = 86;
  /**
   * <code>COMMAND_TRASH_RESTORE = 87;</code>
   */
  public static final int COMMAND_TRASH_RESTORE_VALUE = 87;
  /**
   * <code>COMMAND_TRASH_EMPTY = 88;</code>
   */
  public static final int COMMAND_TRASH_EMPTY_VALUE = 88;
  /**
   * <code>COMMAND_PATH_BROWSE = 157;</code>
   */
  public static final int COMMAND_PATH_BROWSE_VALUE = 157;
  /**
   * <code>COMMAND_LOG_READ = 100;</code>
   */
  public static final int COMMAND_LOG_READ_VALUE = 100;
  /**
   * <code>COMMAND_FTP_LOG = 171;</code>
   */
  public static final int COMMAND_FTP_LOG_VALUE = 171;
  /**
   * <code>COMMAND_FTP_CERT_ISSUE = 172;</code>
   */
  public static final int COMMAND_FTP_CERT_ISSUE_VALUE = 172;
  /**
   * <code>COMMAND_FTP_CERT_STATUS = 173;</code>
   */
  public static final int COMMAND_FTP_CERT_STATUS_VALUE = 173;
  /**
   * <code>COMMAND_TRAFFIC_COLLECT = 110;</code>
   */
  public static final int COMMAND_TRAFFIC_COLLECT_VALUE = 110;
  /**
   * <code>COMMAND_NFT_APPLY = 80;</code>
   */
  public static final int COMMAND_NFT_APPLY_VALUE = 80;
  /**
   * <code>COMMAND_CROWDSEC_DECISIONS = 81;</code>
   */
  public static final int COMMAND_CROWDSEC_DECISIONS_VALUE = 81;
  /**
   * <code>COMMAND_CROWDSEC_UNBAN = 82;</code>
   */
  public static final int COMMAND_CROWDSEC_UNBAN_VALUE = 82;
  /**
   * <code>COMMAND_CROWDSEC_BAN = 83;</code>
   */
  public static final int COMMAND_CROWDSEC_BAN_VALUE = 83;
  /**
   * <code>COMMAND_CROWDSEC_STATUS = 89;</code>
   */
  public static final int COMMAND_CROWDSEC_STATUS_VALUE = 89;
  /**
   * <code>COMMAND_CROWDSEC_ALERTS = 162;</code>
   */
  public static final int COMMAND_CROWDSEC_ALERTS_VALUE = 162;
  /**
   * <code>COMMAND_CROWDSEC_ALERT_DETAIL = 163;</code>
   */
  public static final int COMMAND_CROWDSEC_ALERT_DETAIL_VALUE = 163;
  /**
   * <code>COMMAND_WAF_HITS = 93;</code>
   */
  public static final int COMMAND_WAF_HITS_VALUE = 93;
  /**
   * <code>COMMAND_MAIL_QUEUE = 90;</code>
   */
  public static final int COMMAND_MAIL_QUEUE_VALUE = 90;
  /**
   * <code>COMMAND_MAIL_QUEUE_ACTION = 91;</code>
   */
  public static final int COMMAND_MAIL_QUEUE_ACTION_VALUE = 91;
  /**
   * <code>COMMAND_MAIL_REPUTATION = 111;</code>
   */
  public static final int COMMAND_MAIL_REPUTATION_VALUE = 111;
  /**
   * <code>COMMAND_MAIL_LOG = 152;</code>
   */
  public static final int COMMAND_MAIL_LOG_VALUE = 152;
  /**
   * <code>COMMAND_MAIL_IMPORT_TEST = 153;</code>
   */
  public static final int COMMAND_MAIL_IMPORT_TEST_VALUE = 153;
  /**
   * <code>COMMAND_MAIL_IMPORT = 154;</code>
   */
  public static final int COMMAND_MAIL_IMPORT_VALUE = 154;
  /**
   * <code>COMMAND_MAIL_CERT_ISSUE = 155;</code>
   */
  public static final int COMMAND_MAIL_CERT_ISSUE_VALUE = 155;
  /**
   * <code>COMMAND_MAIL_CERT_STATUS = 156;</code>
   */
  public static final int COMMAND_MAIL_CERT_STATUS_VALUE = 156;
  /**
   * <code>COMMAND_UPDATES_STATUS = 112;</code>
   */
  public static final int COMMAND_UPDATES_STATUS_VALUE = 112;
  /**
   * <code>COMMAND_PACKAGE_VERSIONS = 113;</code>
   */
  public static final int COMMAND_PACKAGE_VERSIONS_VALUE = 113;
  /**
   * <code>COMMAND_AV_STATUS = 114;</code>
   */
  public static final int COMMAND_AV_STATUS_VALUE = 114;
  /**
   * <code>COMMAND_AV_SCAN = 115;</code>
   */
  public static final int COMMAND_AV_SCAN_VALUE = 115;
  /**
   * <code>COMMAND_QUARANTINE_RESTORE = 117;</code>
   */
  public static final int COMMAND_QUARANTINE_RESTORE_VALUE = 117;
  /**
   * <code>COMMAND_QUARANTINE_DELETE = 118;</code>
   */
  public static final int COMMAND_QUARANTINE_DELETE_VALUE = 118;
  /**
   * <code>COMMAND_QUARANTINE_BESTAND = 196;</code>
   */
  public static final int COMMAND_QUARANTINE_BESTAND_VALUE = 196;
  /**
   * <code>COMMAND_APPARMOR_STATUS = 119;</code>
   */
  public static final int COMMAND_APPARMOR_STATUS_VALUE = 119;
  /**
   * <code>COMMAND_APP_INSTALL = 148;</code>
   */
  public static final int COMMAND_APP_INSTALL_VALUE = 148;
  /**
   * <code>COMMAND_APP_CATALOG = 149;</code>
   */
  public static final int COMMAND_APP_CATALOG_VALUE = 149;
  /**
   * <code>COMMAND_DISTRO_PRECHECK = 150;</code>
   */
  public static final int COMMAND_DISTRO_PRECHECK_VALUE = 150;
  /**
   * <code>COMMAND_DKIM_ROTATE = 92;</code>
   */
  public static final int COMMAND_DKIM_ROTATE_VALUE = 92;
  /**
   * <code>COMMAND_PHP_VERSIONS = 151;</code>
   */
  public static final int COMMAND_PHP_VERSIONS_VALUE = 151;
  /**
   * <code>COMMAND_PHP_INSTALL = 124;</code>
   */
  public static final int COMMAND_PHP_INSTALL_VALUE = 124;
  /**
   * <code>COMMAND_PHP_REMOVE = 125;</code>
   */
  public static final int COMMAND_PHP_REMOVE_VALUE = 125;
  /**
   * <code>COMMAND_PHP_EXT_INSTALL = 126;</code>
   */
  public static final int COMMAND_PHP_EXT_INSTALL_VALUE = 126;
  /**
   * <code>COMMAND_PHP_EXT_REMOVE = 127;</code>
   */
  public static final int COMMAND_PHP_EXT_REMOVE_VALUE = 127;
  /**
   * <code>COMMAND_PHP_SOURCE = 137;</code>
   */
  public static final int COMMAND_PHP_SOURCE_VALUE = 137;
  /**
   * <code>COMMAND_APACHE_MODULES = 138;</code>
   */
  public static final int COMMAND_APACHE_MODULES_VALUE = 138;
  /**
   * <code>COMMAND_COMPONENT_STATUS = 139;</code>
   */
  public static final int COMMAND_COMPONENT_STATUS_VALUE = 139;
  /**
   * <code>COMMAND_COMPONENT_INSTALL = 140;</code>
   */
  public static final int COMMAND_COMPONENT_INSTALL_VALUE = 140;
  /**
   * <code>COMMAND_COMPONENT_CONTROL = 141;</code>
   */
  public static final int COMMAND_COMPONENT_CONTROL_VALUE = 141;
  /**
   * <code>COMMAND_GIT_SYNC = 142;</code>
   */
  public static final int COMMAND_GIT_SYNC_VALUE = 142;
  /**
   * <code>COMMAND_GIT_STATUS = 143;</code>
   */
  public static final int COMMAND_GIT_STATUS_VALUE = 143;
  /**
   * <code>COMMAND_COMPOSER_STATUS = 164;</code>
   */
  public static final int COMMAND_COMPOSER_STATUS_VALUE = 164;
  /**
   * <code>COMMAND_COMPOSER_SAVE = 165;</code>
   */
  public static final int COMMAND_COMPOSER_SAVE_VALUE = 165;
  /**
   * <code>COMMAND_COMPOSER_RUN = 166;</code>
   */
  public static final int COMMAND_COMPOSER_RUN_VALUE = 166;
  /**
   * <code>COMMAND_WANDERUNG = 144;</code>
   */
  public static final int COMMAND_WANDERUNG_VALUE = 144;
  /**
   * <code>COMMAND_NODE_VERSIONS = 128;</code>
   */
  public static final int COMMAND_NODE_VERSIONS_VALUE = 128;
  /**
   * <code>COMMAND_NODE_INSTALL = 129;</code>
   */
  public static final int COMMAND_NODE_INSTALL_VALUE = 129;
  /**
   * <code>COMMAND_NODE_REMOVE = 130;</code>
   */
  public static final int COMMAND_NODE_REMOVE_VALUE = 130;
  /**
   * <code>COMMAND_WILDFLY_STATUS = 131;</code>
   */
  public static final int COMMAND_WILDFLY_STATUS_VALUE = 131;
  /**
   * <code>COMMAND_WILDFLY_INSTALL = 132;</code>
   */
  public static final int COMMAND_WILDFLY_INSTALL_VALUE = 132;
  /**
   * <code>COMMAND_WILDFLY_REMOVE = 133;</code>
   */
  public static final int COMMAND_WILDFLY_REMOVE_VALUE = 133;
  /**
   * <code>COMMAND_WILDFLY_CONTROL = 134;</code>
   */
  public static final int COMMAND_WILDFLY_CONTROL_VALUE = 134;
  /**
   * <code>COMMAND_WILDFLY_USER = 135;</code>
   */
  public static final int COMMAND_WILDFLY_USER_VALUE = 135;
  /**
   * <code>COMMAND_WILDFLY_PROXY = 136;</code>
   */
  public static final int COMMAND_WILDFLY_PROXY_VALUE = 136;
  /**
   * <code>COMMAND_WILDFLY_CONFIG_READ = 167;</code>
   */
  public static final int COMMAND_WILDFLY_CONFIG_READ_VALUE = 167;
  /**
   * <code>COMMAND_WILDFLY_CONFIG_WRITE = 168;</code>
   */
  public static final int COMMAND_WILDFLY_CONFIG_WRITE_VALUE = 168;
  /**
   * <code>COMMAND_BACKUP_DB_RESTORE = 169;</code>
   */
  public static final int COMMAND_BACKUP_DB_RESTORE_VALUE = 169;
  /**
   * <code>COMMAND_BACKUP_CHECK = 170;</code>
   */
  public static final int COMMAND_BACKUP_CHECK_VALUE = 170;
  /**
   * <code>COMMAND_LOG_BELEGUNG = 175;</code>
   */
  public static final int COMMAND_LOG_BELEGUNG_VALUE = 175;
  /**
   * <code>COMMAND_LOG_AUFRAEUMEN = 176;</code>
   */
  public static final int COMMAND_LOG_AUFRAEUMEN_VALUE = 176;
  /**
   * <code>COMMAND_DNS_TXT_SETZEN = 177;</code>
   */
  public static final int COMMAND_DNS_TXT_SETZEN_VALUE = 177;
  /**
   * <code>COMMAND_MAIL_STATISTIK = 178;</code>
   */
  public static final int COMMAND_MAIL_STATISTIK_VALUE = 178;
  /**
   * <code>COMMAND_BESTAND = 179;</code>
   */
  public static final int COMMAND_BESTAND_VALUE = 179;
  /**
   * <code>COMMAND_PAKETE_AKTUALISIEREN = 180;</code>
   */
  public static final int COMMAND_PAKETE_AKTUALISIEREN_VALUE = 180;
  /**
   * <code>COMMAND_DOMAIN_UEBERGEBEN = 181;</code>
   */
  public static final int COMMAND_DOMAIN_UEBERGEBEN_VALUE = 181;
  /**
   * <code>COMMAND_DOMAIN_UMZUG_PRUEFEN = 182;</code>
   */
  public static final int COMMAND_DOMAIN_UMZUG_PRUEFEN_VALUE = 182;
  /**
   * <code>COMMAND_CONTAINER_VOLUMES_EXPORT = 183;</code>
   */
  public static final int COMMAND_CONTAINER_VOLUMES_EXPORT_VALUE = 183;
  /**
   * <code>COMMAND_CONTAINER_VOLUMES_IMPORT = 184;</code>
   */
  public static final int COMMAND_CONTAINER_VOLUMES_IMPORT_VALUE = 184;
  /**
   * <code>COMMAND_WILDFLY_UEBERNEHMEN = 185;</code>
   */
  public static final int COMMAND_WILDFLY_UEBERNEHMEN_VALUE = 185;
  /**
   * <code>COMMAND_UMZUG_REPOSITORY_VERWERFEN = 186;</code>
   */
  public static final int COMMAND_UMZUG_REPOSITORY_VERWERFEN_VALUE = 186;
  /**
   * <code>COMMAND_PMA_PROXY = 187;</code>
   */
  public static final int COMMAND_PMA_PROXY_VALUE = 187;
  /**
   * <code>COMMAND_BACKUP_POSTFACH_RESTORE = 188;</code>
   */
  public static final int COMMAND_BACKUP_POSTFACH_RESTORE_VALUE = 188;
  /**
   * <code>COMMAND_MAIL_ARCHIV_ABHOLEN = 189;</code>
   */
  public static final int COMMAND_MAIL_ARCHIV_ABHOLEN_VALUE = 189;
  /**
   * <code>COMMAND_MAIL_ARCHIV_PRUEFEN = 190;</code>
   */
  public static final int COMMAND_MAIL_ARCHIV_PRUEFEN_VALUE = 190;
  /**
   * <code>COMMAND_MAIL_ARCHIV_LESEN = 191;</code>
   */
  public static final int COMMAND_MAIL_ARCHIV_LESEN_VALUE = 191;
  /**
   * <code>COMMAND_MAIL_ARCHIV_LOESCHEN = 192;</code>
   */
  public static final int COMMAND_MAIL_ARCHIV_LOESCHEN_VALUE = 192;
  /**
   * <code>COMMAND_MAIL_ARCHIV_AUFLOESEN = 193;</code>
   */
  public static final int COMMAND_MAIL_ARCHIV_AUFLOESEN_VALUE = 193;
  /**
   * <code>COMMAND_MAIL_BELEGUNG = 194;</code>
   */
  public static final int COMMAND_MAIL_BELEGUNG_VALUE = 194;
  /**
   * <code>COMMAND_MAIL_SIEVE_PRUEFEN = 195;</code>
   */
  public static final int COMMAND_MAIL_SIEVE_PRUEFEN_VALUE = 195;
  /**
   * <code>COMMAND_MAILDIR_NACHTRAGEN = 197;</code>
   */
  public static final int COMMAND_MAILDIR_NACHTRAGEN_VALUE = 197;
  /**
   * <code>COMMAND_SICHERHEIT_EREIGNISSE = 198;</code>
   */
  public static final int COMMAND_SICHERHEIT_EREIGNISSE_VALUE = 198;
  /**
   * <code>COMMAND_MOVE_ADOPT = 97;</code>
   */
  public static final int COMMAND_MOVE_ADOPT_VALUE = 97;
  /**
   * <code>COMMAND_MOVE_CLEANUP = 96;</code>
   */
  public static final int COMMAND_MOVE_CLEANUP_VALUE = 96;


  /**
   * Returns the wire number stored by the constructor, so COMMAND_DB_DROP.getNumber() gives 21 and
   * COMMAND_PMA_PROXY.getNumber() gives 187. No lookup happens; the cost is one field read.
   * Callers that may hold a value decoded from an unknown number must test for UNRECOGNIZED first,
   * because that constant fails here instead of returning its stored -1.
   */
  public final int getNumber() {
    // Identity comparison is enough because each enum constant exists exactly once, so no equals
    // call is needed.
    if (this == UNRECOGNIZED) {
      // This is IllegalArgumentException, while getValueDescriptor throws IllegalStateException
      // for the same constant, so a handler catching one of the two types will not catch the
      // other.
      throw new java.lang.IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    // For every constant other than UNRECOGNIZED, passing this result to forNumber returns the
    // same constant, since each declared number has exactly one matching case; for example 148
    // goes back to COMMAND_APP_INSTALL.
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @java.lang.Deprecated
  public static CommandType valueOf(int value) {
    // Pure delegation: the result, including null for an unmatched number such as 12, is exactly
    // what forNumber returns, so the deprecated and current entry points never disagree.
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static CommandType forNumber(int value) {
    // One switch maps each known number to its constant. Case order follows the declaration order
    // rather than numeric order, which has no effect on the result because Java selects a case by
    // value. The compiler rejects duplicate case labels, so no number can map to two constants
    // here. Adding a command needs three matching edits: the constant with its number, the _VALUE
    // field, and a case in this switch; without the case the new number would come back as null.
    switch (value) {
      // Zero maps to COMMAND_UNSPECIFIED, so a field holding the enum's zero default decodes to a
      // real constant rather than to null.
      case 0: return COMMAND_UNSPECIFIED;
      case 10: return COMMAND_CERT_ISSUE;
      case 11: return COMMAND_CERT_RENEW;
      // There is no case for 12, so forNumber(12) reaches the default branch and returns null even
      // though its neighbours 11 and 13 are both known.
      case 13: return COMMAND_CERT_LIST;
      // Numbers jump from 13 to 145 here because cases are grouped by topic; the jump changes
      // nothing about the lookup.
      case 145: return COMMAND_PANEL_CERT_ISSUE;
      case 146: return COMMAND_PANEL_CERT_INSTALL;
      case 147: return COMMAND_PANEL_CERT_STATUS;
      // The block from 20 to 26 is contiguous, so every number in that range resolves; 94, 95 and
      // 158 to 161 for the same topic follow further down.
      case 20: return COMMAND_DB_CREATE;
      case 21: return COMMAND_DB_DROP;
      case 22: return COMMAND_DB_USER_UPSERT;
      case 23: return COMMAND_DB_USER_DROP;
      case 24: return COMMAND_DB_DUMP;
      case 25: return COMMAND_DB_IMPORT;
      case 26: return COMMAND_DB_SIZES;
      // 94 and 95 sit with the 20s block by topic, while 93 and 96 belong to other groups
      // elsewhere in the switch.
      case 94: return COMMAND_DB_USER_EXPORT;
      case 95: return COMMAND_DB_USER_RESTORE;
      case 161: return COMMAND_CONTAINER_DB_STATUS;
      case 158: return COMMAND_DB_USER_HOSTS;
      case 159: return COMMAND_DB_ZUGRIFF_STATUS;
      case 160: return COMMAND_DB_ZUGRIFF_TEST;
      case 27: return COMMAND_PMA_OPEN;
      case 28: return COMMAND_PMA_CLOSE;
      case 30: return COMMAND_BACKUP_RUN;
      case 31: return COMMAND_BACKUP_SNAPSHOTS;
      case 32: return COMMAND_BACKUP_BROWSE;
      case 33: return COMMAND_BACKUP_RESTORE;
      case 34: return COMMAND_STORAGE_TEST;
      // 34 and 36 are known but 35 is not, so forNumber(35) returns null; likewise 29 between 28
      // and 30 has no case.
      case 36: return COMMAND_BACKUP_RESTORE_TEST;
      case 40: return COMMAND_NODE_DEPLOY;
      case 41: return COMMAND_NODE_RESTART;
      case 50: return COMMAND_PODMAN_UP;
      case 51: return COMMAND_PODMAN_DOWN;
      case 52: return COMMAND_PODMAN_PS;
      case 53: return COMMAND_PODMAN_LOGS;
      case 54: return COMMAND_PODMAN_STATUS;
      case 55: return COMMAND_PODMAN_INSTALL;
      // Between 55 and 61 there is no case, and 64 is missing between 63 and 65, so each of 56 to
      // 60 and 64 yields null.
      case 61: return COMMAND_SERVICE_STATUS;
      case 62: return COMMAND_FACTS;
      case 63: return COMMAND_SSH_OVERVIEW;
      case 65: return COMMAND_DRIFT_CHECK;
      case 66: return COMMAND_AGENT_UPDATE;
      case 70: return COMMAND_FILE_LIST;
      case 71: return COMMAND_FILE_READ;
      case 72: return COMMAND_FILE_WRITE;
      case 73: return COMMAND_FILE_DELETE;
      case 74: return COMMAND_FILE_MKDIR;
      case 75: return COMMAND_FILE_CHMOD;
      case 76: return COMMAND_FILE_EXTRACT;
      case 77: return COMMAND_FILE_MOVE;
      case 78: return COMMAND_FILE_COPY;
      case 79: return COMMAND_FILE_UPLOAD;
      // 174 sits among the file commands although numerically it lies between the values 173 and
      // 175 used elsewhere; only the number in the case label matters.
      case 174: return COMMAND_FILE_UPLOAD_ABORT;
      case 84: return COMMAND_FILE_DOWNLOAD;
      case 85: return COMMAND_FILE_COMPRESS;
      case 86: return COMMAND_TRASH_LIST;
      case 87: return COMMAND_TRASH_RESTORE;
      case 88: return COMMAND_TRASH_EMPTY;
      case 157: return COMMAND_PATH_BROWSE;
      // 100 has no neighbours: 99 and 101 to 109 have no case and yield null.
      case 100: return COMMAND_LOG_READ;
      case 171: return COMMAND_FTP_LOG;
      case 172: return COMMAND_FTP_CERT_ISSUE;
      case 173: return COMMAND_FTP_CERT_STATUS;
      case 110: return COMMAND_TRAFFIC_COLLECT;
      // The values 80 to 83 come after 110 in this listing; the switch jumps straight to the
      // matching label whatever its textual position.
      case 80: return COMMAND_NFT_APPLY;
      case 81: return COMMAND_CROWDSEC_DECISIONS;
      case 82: return COMMAND_CROWDSEC_UNBAN;
      case 83: return COMMAND_CROWDSEC_BAN;
      case 89: return COMMAND_CROWDSEC_STATUS;
      case 162: return COMMAND_CROWDSEC_ALERTS;
      case 163: return COMMAND_CROWDSEC_ALERT_DETAIL;
      case 93: return COMMAND_WAF_HITS;
      case 90: return COMMAND_MAIL_QUEUE;
      case 91: return COMMAND_MAIL_QUEUE_ACTION;
      case 111: return COMMAND_MAIL_REPUTATION;
      case 152: return COMMAND_MAIL_LOG;
      case 153: return COMMAND_MAIL_IMPORT_TEST;
      case 154: return COMMAND_MAIL_IMPORT;
      case 155: return COMMAND_MAIL_CERT_ISSUE;
      case 156: return COMMAND_MAIL_CERT_STATUS;
      case 112: return COMMAND_UPDATES_STATUS;
      case 113: return COMMAND_PACKAGE_VERSIONS;
      case 114: return COMMAND_AV_STATUS;
      case 115: return COMMAND_AV_SCAN;
      // 116 is skipped between 115 and 117, so forNumber(116) returns null.
      case 117: return COMMAND_QUARANTINE_RESTORE;
      case 118: return COMMAND_QUARANTINE_DELETE;
      // 196 is listed with 117 and 118 although its numeric neighbours 195 and 197 appear near the
      // end of the switch.
      case 196: return COMMAND_QUARANTINE_BESTAND;
      case 119: return COMMAND_APPARMOR_STATUS;
      case 148: return COMMAND_APP_INSTALL;
      case 149: return COMMAND_APP_CATALOG;
      case 150: return COMMAND_DISTRO_PRECHECK;
      case 92: return COMMAND_DKIM_ROTATE;
      case 151: return COMMAND_PHP_VERSIONS;
      case 124: return COMMAND_PHP_INSTALL;
      case 125: return COMMAND_PHP_REMOVE;
      case 126: return COMMAND_PHP_EXT_INSTALL;
      case 127: return COMMAND_PHP_EXT_REMOVE;
      case 137: return COMMAND_PHP_SOURCE;
      case 138: return COMMAND_APACHE_MODULES;
      case 139: return COMMAND_COMPONENT_STATUS;
      case 140: return COMMAND_COMPONENT_INSTALL;
      case 141: return COMMAND_COMPONENT_CONTROL;
      case 142: return COMMAND_GIT_SYNC;
      case 143: return COMMAND_GIT_STATUS;
      case 164: return COMMAND_COMPOSER_STATUS;
      case 165: return COMMAND_COMPOSER_SAVE;
      case 166: return COMMAND_COMPOSER_RUN;
      // 144 appears after 166 here and before 128; the scattered order mirrors the declaration
      // list, not any numeric rule.
      case 144: return COMMAND_WANDERUNG;
      case 128: return COMMAND_NODE_VERSIONS;
      case 129: return COMMAND_NODE_INSTALL;
      case 130: return COMMAND_NODE_REMOVE;
      case 131: return COMMAND_WILDFLY_STATUS;
      case 132: return COMMAND_WILDFLY_INSTALL;
      case 133: return COMMAND_WILDFLY_REMOVE;
      case 134: return COMMAND_WILDFLY_CONTROL;
      case 135: return COMMAND_WILDFLY_USER;
      case 136: return COMMAND_WILDFLY_PROXY;
      case 167: return COMMAND_WILDFLY_CONFIG_READ;
      case 168: return COMMAND_WILDFLY_CONFIG_WRITE;
      case 169: return COMMAND_BACKUP_DB_RESTORE;
      case 170: return COMMAND_BACKUP_CHECK;
      case 175: return COMMAND_LOG_BELEGUNG;
      case 176: return COMMAND_LOG_AUFRAEUMEN;
      case 177: return COMMAND_DNS_TXT_SETZEN;
      case 178: return COMMAND_MAIL_STATISTIK;
      case 179: return COMMAND_BESTAND;
      case 180: return COMMAND_PAKETE_AKTUALISIEREN;
      case 181: return COMMAND_DOMAIN_UEBERGEBEN;
      case 182: return COMMAND_DOMAIN_UMZUG_PRUEFEN;
      case 183: return COMMAND_CONTAINER_VOLUMES_EXPORT;
      case 184: return COMMAND_CONTAINER_VOLUMES_IMPORT;
      case 185: return COMMAND_WILDFLY_UEBERNEHMEN;
      case 186: return COMMAND_UMZUG_REPOSITORY_VERWERFEN;
      case 187: return COMMAND_PMA_PROXY;
      case 188: return COMMAND_BACKUP_POSTFACH_RESTORE;
      case 189: return COMMAND_MAIL_ARCHIV_ABHOLEN;
      case 190: return COMMAND_MAIL_ARCHIV_PRUEFEN;
      case 191: return COMMAND_MAIL_ARCHIV_LESEN;
      case 192: return COMMAND_MAIL_ARCHIV_LOESCHEN;
      case 193: return COMMAND_MAIL_ARCHIV_AUFLOESEN;
      case 194: return COMMAND_MAIL_BELEGUNG;
      case 195: return COMMAND_MAIL_SIEVE_PRUEFEN;
      // From 175 to 198 every number has a case; 196 is the one handled earlier, next to the other
      // values it is grouped with.
      case 197: return COMMAND_MAILDIR_NACHTRAGEN;
      case 198: return COMMAND_SICHERHEIT_EREIGNISSE;
      // 96 and 97 appear here in numeric order, the reverse of their declaration order where
      // COMMAND_MOVE_ADOPT precedes COMMAND_MOVE_CLEANUP; the switch is unaffected, but the
      // declaration order is the one that decides descriptor indices.
      case 96: return COMMAND_MOVE_CLEANUP;
      case 97: return COMMAND_MOVE_ADOPT;
      // Any number without a case, negative ones and -1 itself included, yields null; forNumber
      // never returns UNRECOGNIZED, so turning an unknown number into that constant happens
      // outside this method. Callers must handle null: forNumber(35).getNumber() would throw
      // NullPointerException before getNumber's own check is reached.
      default: return null;
    }
  }

  /**
   * Gives the protobuf runtime the lookup object it uses to turn numbers into constants; every
   * call returns the same instance built during class initialization.
   */
  public static com.google.protobuf.Internal.EnumLiteMap<CommandType>
      internalGetValueMap() {
    return internalValueMap;
  }
  /**
   * A single anonymous EnumLiteMap holding no fields of its own; all of its behaviour comes from
   * forNumber, so the two lookups cannot drift apart.
   */
  private static final com.google.protobuf.Internal.EnumLiteMap<
      CommandType> internalValueMap =
        new com.google.protobuf.Internal.EnumLiteMap<CommandType>() {
          // The interface method name used by the runtime; it returns null for unknown numbers
          // exactly as forNumber does.
          public CommandType findValueByNumber(int number) {
            // Static call, so the map needs no reference to any particular constant and answers
            // identically for every caller.
            return CommandType.forNumber(number);
          }
        };

  /**
   * Finds this constant's entry in the enum descriptor by position, using ordinal() as the index.
   * COMMAND_CERT_ISSUE has ordinal 1 and gets descriptor value 1, and COMMAND_MOVE_CLEANUP,
   * declared just before UNRECOGNIZED, gets the last entry. Reordering the constants here without
   * the same change in the descriptor would pair constants with the wrong entries and no exception
   * would signal it.
   */
  public final com.google.protobuf.Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // UNRECOGNIZED's ordinal lies one beyond the real constants, so it has no descriptor entry and
    // is rejected before getValue is called with that index.
    if (this == UNRECOGNIZED) {
      throw new java.lang.IllegalStateException(
          "Can't get the descriptor of an unrecognized enum value.");
    }
    // The enum descriptor is fetched through getDescriptor on every call rather than being kept in
    // a field of this class.
    return getDescriptor().getValue(ordinal());
  }
  /**
   * Instance form required by the ProtocolMessageEnum interface; every constant, UNRECOGNIZED
   * included, returns the same enum descriptor, so unlike its neighbours this method never throws
   * for UNRECOGNIZED.
   */
  public final com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptorForType() {
    // Delegates to the static method, so the instance and static views cannot return different
    // descriptors.
    return getDescriptor();
  }
  /**
   * Static entry point used by the other descriptor methods; valueOf(EnumValueDescriptor) compares
   * against its result to check that a descriptor belongs to this type.
   */
  public static com.google.protobuf.Descriptors.EnumDescriptor
      getDescriptor() {
    // Takes the enum type at index 0 of the file descriptor returned by Agent.getDescriptor(), so
    // this class is bound to the first enum declared at the top level of that file; the index, not
    // the name, selects it.
    return com.galrono.kastra.grpc.v1.Agent.getDescriptor().getEnumType(0);
  }

  /**
   * Cached once because values() returns a new copy of the array on each call; entries are in
   * declaration order, so index i holds the constant with ordinal i and UNRECOGNIZED is last.
   */
  private static final CommandType[] VALUES = values();

  /**
   * Inverse of getValueDescriptor: maps a descriptor entry back to a constant by its index,
   * relying on the same match between declaration order and descriptor order.
   */
  public static CommandType valueOf(
      com.google.protobuf.Descriptors.EnumValueDescriptor desc) {
    // Reference comparison against this enum's descriptor: a value descriptor of any other enum
    // type is rejected with an exception, even when its number also appears here.
    if (desc.getType() != getDescriptor()) {
      throw new java.lang.IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // A descriptor with index -1 has no position among the declared values, so it maps to
    // UNRECOGNIZED instead of indexing VALUES, where -1 would raise
    // ArrayIndexOutOfBoundsException.
    if (desc.getIndex() == -1) {
      return UNRECOGNIZED;
    }
    // Index equals ordinal, so a descriptor at index 7 returns COMMAND_DB_CREATE, the eighth
    // declared constant, whose wire number is 20; index and number are unrelated.
    return VALUES[desc.getIndex()];
  }

  /**
   * Wire number of the constant, fixed at construction and read only by getNumber, which guards
   * against UNRECOGNIZED before returning it.
   */
  private final int value;

  /**
   * Enum constructors are implicitly private; each constant passes its number once during class
   * initialization, and no further instances can ever be created.
   */
  private CommandType(int value) {
    // Stores the number exactly as written in the constant list, with no range check, which is how
    // UNRECOGNIZED can carry -1 beside the positive command numbers.
    this.value = value;
  }
}
