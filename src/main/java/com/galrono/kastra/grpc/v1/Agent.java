/*
 * Holds the schema of the kastra.v1 agent messages for the protobuf runtime and builds it once,
 * when the class is first used. The first static block checks that the protobuf runtime on the
 * classpath is compatible with the version numbers passed to it. The second block parses the
 * serialized schema in descriptorData and links it against the Timestamp, Common and State
 * descriptors. It then fills one Descriptor and one FieldAccessorTable per message type. Those
 * static fields are the shared state: each is written exactly once during class initialization and
 * only read afterwards. getDescriptor exposes the parsed file, and registerAllExtensions gives
 * callers a uniform registration hook that adds nothing here.
 */
package com.galrono.kastra.grpc.v1;

/**
 * The class is final and its constructor is private, so it is never subclassed or instantiated and
 * is used only through its static members. The JVM runs its two static blocks in textual order on
 * first use, so the version check always precedes parsing.
 */
public final class Agent extends com.google.protobuf.GeneratedFile {
  /**
   * Blocks instantiation, so no instance state can exist beside the static fields.
   */
  private Agent() {}
  static {
    // This runs before any descriptor is built because static blocks execute top to bottom. If the
    // runtime library is not compatible with the major, minor, patch and suffix values given, the
    // call throws and class initialization fails. A mismatch therefore surfaces at first use of
    // Agent instead of during parsing later. The last argument is the name reported in that
    // failure.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 36,
      /* patch= */ 2,
      /* suffix= */ "",
      "Agent");
  }
  /**
   * The body is empty, so the registry passed in is left unchanged. Callers can still invoke this
   * for every schema holder uniformly.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry. It forwards to the lite variant so both entry points always
   * behave identically.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast is what selects the ExtensionRegistryLite overload. ExtensionRegistry is a subtype
    // of it, so without the cast this call would resolve to the enclosing method and recurse until
    // the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Schema of EnrollRequest, assigned from top-level message index 0 in the second static block.
   * Like all fields of this kind it is package-private, so other classes in
   * com.galrono.kastra.grpc.v1 can read it directly.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_EnrollRequest_descriptor;
  /**
   * Reflection table for EnrollRequest, built over the descriptor above plus its camel-case field
   * names. The runtime looks up the actual accessor methods later, when the table is first
   * initialized against a message class. Building it here costs only the name array.
   */
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_EnrollRequest_fieldAccessorTable;
  /**
   * Schema of EnrollResponse, top-level index 1. Its table names ServerId, CertificatePem, CaPem
   * and Error.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_EnrollResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_EnrollResponse_fieldAccessorTable;
  /**
   * Schema of AgentMessage, top-level index 2. Its table carries nine names, the last being
   * Payload.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_AgentMessage_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_AgentMessage_fieldAccessorTable;
  /**
   * Schema of Hello, top-level index 3, with four field names in its table.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_Hello_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Hello_fieldAccessorTable;
  /**
   * Schema of Heartbeat, top-level index 4. It has the longest name list in this class, seventeen
   * entries, and one nested type.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_Heartbeat_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Heartbeat_fieldAccessorTable;
  /**
   * This is not a top-level type. It is read with getNestedType(0) from the Heartbeat descriptor,
   * so it can only be set after that field. Its table names just Key and Value, the pair stored
   * for each ServiceStatus entry.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_Heartbeat_ServiceStatusEntry_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Heartbeat_ServiceStatusEntry_fieldAccessorTable;
  /**
   * Schema of WildflyWache, index 5. It is declared after Heartbeat's nested entry but still takes
   * the next top-level index, because nested types are not counted there.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_WildflyWache_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_WildflyWache_fieldAccessorTable;
  /**
   * Schema of WildflyVersuch, index 6, with At, Art, Ursache and Detail as its names.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_WildflyVersuch_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_WildflyVersuch_fieldAccessorTable;
  /**
   * Schema of NodeFacts, index 7, with sixteen names from Hostname to BestandKennung.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_NodeFacts_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_NodeFacts_fieldAccessorTable;
  /**
   * Schema of InstalledRuntime, index 8, four names ending with Direktiven.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_InstalledRuntime_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_InstalledRuntime_fieldAccessorTable;
  /**
   * Schema of PhpDirektive, index 9, only Name and Access.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_PhpDirektive_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_PhpDirektive_fieldAccessorTable;
  /**
   * Schema of CommandResult, index 10, six names including Payload and FinishedAt.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_CommandResult_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_CommandResult_fieldAccessorTable;
  /**
   * Schema of LogChunk, index 11. Its five names end with Final and NextOffset.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_LogChunk_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_LogChunk_fieldAccessorTable;
  /**
   * Schema of CommandProgress, index 12, six names with both Done/Total and BytesDone/BytesTotal
   * pairs.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_CommandProgress_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_CommandProgress_fieldAccessorTable;
  /**
   * Schema of TerminalOutput, index 13, five names.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_TerminalOutput_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_TerminalOutput_fieldAccessorTable;
  /**
   * Schema of TerminalCommand, index 14. Its six names end with Action, which follows the field
   * names in the same way Payload does for AgentMessage.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_TerminalCommand_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_TerminalCommand_fieldAccessorTable;
  /**
   * Schema of TerminalOpen, index 15, five names ending with IdleTimeoutSeconds.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_TerminalOpen_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_TerminalOpen_fieldAccessorTable;
  /**
   * Schema of TerminalSize, index 16. Cols and Rows are its only names, the same two that also
   * appear in TerminalOpen's table.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_TerminalSize_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_TerminalSize_fieldAccessorTable;
  /**
   * Schema of DriftReport, index 17, three names.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_DriftReport_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_DriftReport_fieldAccessorTable;
  /**
   * Schema of DriftItem, index 18, six names from Path to Unmanaged.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_DriftItem_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_DriftItem_fieldAccessorTable;
  /**
   * Schema of ServerMessage, index 19. Its name list has the same shape as AgentMessage's: several
   * names followed by a trailing Payload.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_ServerMessage_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_ServerMessage_fieldAccessorTable;
  /**
   * Schema of Ping, index 20, whose table holds the single name SentAt.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_Ping_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_Ping_fieldAccessorTable;
  /**
   * Schema of ApplyState, index 21, three names.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_ApplyState_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_ApplyState_fieldAccessorTable;
  /**
   * Schema of CancelCommand, index 22, whose table has one name, CommandId.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_CancelCommand_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_CancelCommand_fieldAccessorTable;
  /**
   * Schema of TailLog, index 23, seven names ending with FromOffset.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_TailLog_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_TailLog_fieldAccessorTable;
  /**
   * Schema of RunCommand, index 24, the highest top-level index used in this class.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_RunCommand_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_RunCommand_fieldAccessorTable;
  /**
   * Second nested type in this class, read with getNestedType(0) on the RunCommand descriptor. Its
   * Key and Value names describe one Args entry.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_kastra_v1_RunCommand_ArgsEntry_descriptor;
  static final
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_kastra_v1_RunCommand_ArgsEntry_fieldAccessorTable;

  /**
   * Returns the FileDescriptor assigned in the second static block. Class initialization completes
   * before an outside caller can run this static method, so such callers always see the fully
   * linked file with every message table already in place.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned exactly once, by the parse at the start of the second static block. Every per-message
   * descriptor below is derived from it through getDescriptor, so this assignment must stay ahead
   * of all of them.
   */
  private  static final com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The file's schema in serialized form, written as string literals whose characters carry raw
    // byte values. The adjacent literals are constant expressions joined into one string, so the
    // array holds a single element. Editing a character by hand changes the encoded bytes, and the
    // parse in the next statement would then fail or yield a different schema.
    java.lang.String[] descriptorData = {
      "\n\025kastra/v1/agent.proto\022\tkastra.v1\032\037goog" +
      "le/protobuf/timestamp.proto\032\026kastra/v1/c" +
      "ommon.proto\032\025kastra/v1/state.proto\"p\n\rEnr" +
      "ollRequest\022\027\n\017bootstrap_token\030\001 \001(\t\022\020\n\bh" +
      "ostname\030\002 \001(\t\022\017\n\007csr_pem\030\003 \001(\t\022#\n\005facts\030" +
      "\004 \001(\0132\024.kastra.v1.NodeFacts\"m\n\016EnrollRes" +
      "ponse\022\021\n\tserver_id\030\001 \001(\003\022\027\n\017certificate" +
      "_pem\030\002 \001(\t\022\016\n\006ca_pem\030\003 \001(\t\022\037\n\005error\030\004 \001(\013" +
      "2\020.kastra.v1.Error\"\346\002\n\014AgentMessage\022!\n\005he" +
      "llo\030\001 \001(\0132\020.kastra.v1.HelloH\000\022)\n\theartbea" +
      "t\030\002 \001(\0132\024.kastra.v1.HeartbeatH\000\022*\n\006result" +
      "\030\003 \001(\0132\030.kastra.v1.CommandResultH\000\022\"\n\003lo" +
      "g\030\004 \001(\0132\023.kastra.v1.LogChunkH\000\022\'\n\005drift\030\005" +
      " \001(\0132\026.kastra.v1.DriftReportH\000\022%\n\005facts\030" +
      "\006 \001(\0132\024.kastra.v1.NodeFactsH\000\022-\n\010termina" +
      "l\030\007 \001(\0132\031.kastra.v1.TerminalOutputH\000\022.\n\010" +
      "progress\030\010 \001(\0132\032.kastra.v1.CommandProgre" +
      "ssH\000B\t\n\007payload\"r\n\005Hello\022\021\n\tserver_id\030\001 " +
      "\001(\003\022\025\n\ragent_version\030\002 \001(\t\022#\n\005facts\030\003 \001(\013" +
      "2\024.kastra.v1.NodeFacts\022\032\n\022applied_genera" +
      "tion\030\004 \001(\003\"\264\004\n\tHeartbeat\022+\n\007sent_at\030\001 \001(" +
      "\0132\032.google.protobuf.Timestamp\022\r\n\005load1\030\002" +
      " \001(\001\022\032\n\022memory_total_bytes\030\003 \001(\003\022\036\n\026memo" +
      "ry_available_bytes\030\004 \001(\003\022\030\n\020disk_total_" +
      "bytes\030\005 \001(\003\022\027\n\017disk_free_bytes\030\006 \001(\003\022?\n\016" +
      "service_status\030\007 \003(\0132\'.kastra.v1.Heartbe" +
      "at.ServiceStatusEntry\022\r\n\005load5\030\010 \001(\001\022\016\n\006" +
      "load15\030\t \001(\001\022\026\n\016cpu_busy_ratio\030\n \001(\001\022\030\n\020" +
      "cpu_iowait_ratio\030\013 \001(\001\022\027\n\017cpu_steal_rati" +
      "o\030\014 \001(\001\022\030\n\020swap_total_bytes\030\r \001(\003\022\027\n\017swa" +
      "p_free_bytes\030\016 \001(\003\022\026\n\toom_kills\030\017 \001(\003H\000\210" +
      "\001\001\022\022\n\noom_letzte\030\020 \001(\t\022.\n\rwildfly_wache\030\021" +
      " \001(\0132\027.kastra.v1.WildflyWache\0324\n\022Service" +
      "StatusEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005value\030\002 \001(\t:" +
      "\0028\001B\014\n\n_oom_kills\"\220\001\n\014WildflyWache\022\017\n\007z" +
      "ustand\030\001 \001(\t\022\020\n\010versuche\030\002 \001(\005\022*\n\007verlau" +
      "f\030\003 \003(\0132\031.kastra.v1.WildflyVersuch\0221\n\raufg" +
      "egeben_at\030\004 \001(\0132\032.google.protobuf.Timest" +
      "amp\"f\n\016WildflyVersuch\022&\n\002at\030\001 \001(\0132\032.googl" +
      "e.protobuf.Timestamp\022\013\n\003art\030\002 \001(\t\022\017\n\007urs" +
      "ache\030\003 \001(\t\022\016\n\006detail\030\004 \001(\t\"\367\002\n\tNodeFacts" +
      "\022\020\n\010hostname\030\001 \001(\t\022\r\n\005os_id\030\002 \001(\t\022\022\n\nos_ver" +
      "sion\030\003 \001(\t\022\016\n\006kernel\030\004 \001(\t\022\024\n\farchitectu" +
      "re\030\005 \001(\t\022\021\n\tcpu_cores\030\006 \001(\005\022\032\n\022memory_to" +
      "tal_bytes\030\007 \001(\003\022\014\n\004ipv4\030\010 \003(\t\022\014\n\004ipv6\030\t " +
      "\003(\t\022-\n\010runtimes\030\n \003(\0132\033.kastra.v1.Install" +
      "edRuntime\022\032\n\022installed_services\030\013 \003(\t\022\025\n" +
      "\ragent_version\030\014 \001(\t\022\026\n\016www_filesystem\030\r " +
      "\001(\t\022\031\n\021container_subnets\030\016 \003(\t\022\026\n\016mariad" +
      "b_socket\030\017 \001(\t\022\027\n\017bestand_kennung\030\020 \001(\t\"\213" +
      "\001\n\020InstalledRuntime\022$\n\004type\030\001 \001(\0162\026.kast" +
      "ra.v1.RuntimeType\022\017\n\007version\030\002 \001(\t\022\023\n\013bin" +
      "ary_path\030\003 \001(\t\022+\n\ndirektiven\030\004 \003(\0132\027.kast" +
      "ra.v1.PhpDirektive\",\n\014PhpDirektive\022\014\n\004nam" +
      "e\030\001 \001(\t\022\016\n\006access\030\002 \001(\005\"\276\001\n\rCommandResul" +
      "t\022\022\n\ncommand_id\030\001 \001(\t\022\017\n\007success\030\002 \001(\010\022\037" +
      "\n\005error\030\003 \001(\0132\020.kastra.v1.Error\022%\n\005apply" +
      "\030\004 \001(\0132\026.kastra.v1.ApplyResult\022\017\n\007payloa" +
      "d\030\005 \001(\014\022/\n\013finished_at\030\006 \001(\0132\032.google.pr" +
      "otobuf.Timestamp\"~\n\010LogChunk\022\022\n\ncommand_" +
      "id\030\001 \001(\t\022\027\n\017subscription_id\030\002 \001(\t\022!\n\005line" +
      "s\030\003 \003(\0132\022.kastra.v1.LogLine\022\r\n\005final\030\004 \001(" +
      "\010\022\023\n\013next_offset\030\005 \001(\003\"|\n\017CommandProgress" +
      "\022\022\n\ncommand_id\030\001 \001(\t\022\f\n\004done\030\002 \001(\003\022\r\n\005tot" +
      "al\030\003 \001(\003\022\022\n\nbytes_done\030\004 \001(\003\022\023\n\013bytes_tot" +
      "al\030\005 \001(\003\022\017\n\007current\030\006 \001(\t\"v\n\016TerminalOutp" +
      "ut\022\022\n\nsession_id\030\001 \001(\t\022\f\n\004data\030\002 \001(\014\022\016\n\006c" +
      "losed\030\003 \001(\010\022\021\n\texit_code\030\004 \001(\005\022\037\n\005error\030\005" +
      " \001(\0132\020.kastra.v1.Error\"\245\001\n\017TerminalComman" +
      "d\022\022\n\nsession_id\030\001 \001(\t\022\'\n\004open\030\002 \001(\0132\027.kas" +
      "tra.v1.TerminalOpenH\000\022\017\n\005input\030\003 \001(\014H\000\022)" +
      "\n\006resize\030\004 \001(\0132\027.kastra.v1.TerminalSizeH\000" +
      "\022\017\n\005close\030\005 \001(\010H\000B\010\n\006action\"d\n\014TerminalOp" +
      "en\022\014\n\004user\030\001 \001(\t\022\014\n\004home\030\002 \001(\t\022\014\n\004cols\030\003 \001" +
      "(\005\022\014\n\004rows\030\004 \001(\005\022\034\n\024idle_timeout_second" +
      "s\030\005 \001(\005\"*\n\014TerminalSize\022\014\n\004cols\030\001 \001(\005\022\014\n\004" +
      "rows\030\002 \001(\005\"v\n\013DriftReport\022/\n\013detected_at\030" +
      "\001 \001(\0132\032.google.protobuf.Timestamp\022#\n\005item" +
      "s\030\002 \003(\0132\024.kastra.v1.DriftItem\022\021\n\tcorrecte" +
      "d\030\003 \001(\010\"{\n\tDriftItem\022\014\n\004path\030\001 \001(\t\022\027\n\017exp" +
      "ected_sha256\030\002 \001(\t\022\025\n\ractual_sha256\030\003 \001(\t" +
      "\022\014\n\004diff\030\004 \001(\t\022\017\n\007missing\030\005 \001(\010\022\021\n\tunmanag" +
      "ed\030\006 \001(\010\"\233\002\n\rServerMessage\022,\n\013apply_state" +
      "\030\001 \001(\0132\025.kastra.v1.ApplyStateH\000\022,\n\013run_co" +
      "mmand\030\002 \001(\0132\025.kastra.v1.RunCommandH\000\022&\n\010t" +
      "ail_log\030\003 \001(\0132\022.kastra.v1.TailLogH\000\022*\n\006ca" +
      "ncel\030\004 \001(\0132\030.kastra.v1.CancelCommandH\000\022\037" +
      "\n\004ping\030\005 \001(\0132\017.kastra.v1.PingH\000\022.\n\010termi" +
      "nal\030\006 \001(\0132\032.kastra.v1.TerminalCommandH\000B" +
      "\t\n\007payload\"3\n\004Ping\022+\n\007sent_at\030\001 \001(\0132\032.go" +
      "ogle.protobuf.Timestamp\"V\n\nApplyState\022\022\n" +
      "\ncommand_id\030\001 \001(\t\022#\n\005state\030\002 \001(\0132\024.kastr" +
      "a.v1.NodeState\022\017\n\007dry_run\030\003 \001(\010\"#\n\rCance" +
      "lCommand\022\022\n\ncommand_id\030\001 \001(\t\"\212\001\n\007TailLog" +
      "\022\027\n\017subscription_id\030\001 \001(\t\022\014\n\004path\030\002 \001(\t\022" +
      "\025\n\rinitial_lines\030\003 \001(\005\022\016\n\006follow\030\004 \001(\010\022\016" +
      "\n\006filter\030\005 \001(\t\022\014\n\004stop\030\006 \001(\010\022\023\n\013from_offs" +
      "et\030\007 \001(\003\"\314\001\n\nRunCommand\022\022\n\ncommand_id\030\001 " +
      "\001(\t\022$\n\004type\030\002 \001(\0162\026.kastra.v1.CommandType" +
      "\022-\n\004args\030\003 \003(\0132\037.kastra.v1.RunCommand.Arg" +
      "sEntry\022\017\n\007payload\030\004 \001(\014\022\027\n\017timeout_second" +
      "s\030\005 \001(\005\032+\n\tArgsEntry\022\013\n\003key\030\001 \001(\t\022\r\n\005val" +
      "ue\030\002 \001(\t:\0028\001*\247$\n\013CommandType\022\027\n\023COMMAND_" +
      "UNSPECIFIED\020\000\022\026\n\022COMMAND_CERT_ISSUE\020\n\022\026\n" +
      "\022COMMAND_CERT_RENEW\020\013\022\025\n\021COMMAND_CERT_LI" +
      "ST\020\r\022\035\n\030COMMAND_PANEL_CERT_ISSUE\020\221\001\022\037\n\032C" +
      "OMMAND_PANEL_CERT_INSTALL\020\222\001\022\036\n\031COMMAND_" +
      "PANEL_CERT_STATUS\020\223\001\022\025\n\021COMMAND_DB_CREATE" +
      "\020\024\022\023\n\017COMMAND_DB_DROP\020\025\022\032\n\026COMMAND_DB_USE" +
      "R_UPSERT\020\026\022\030\n\024COMMAND_DB_USER_DROP\020\027\022\023\n\017C" +
      "OMMAND_DB_DUMP\020\030\022\025\n\021COMMAND_DB_IMPORT\020\031\022\024" +
      "\n\020COMMAND_DB_SIZES\020\032\022\032\n\026COMMAND_DB_USER_E" +
      "XPORT\020^\022\033\n\027COMMAND_DB_USER_RESTORE\020_\022 \n\033C" +
      "OMMAND_CONTAINER_DB_STATUS\020\241\001\022\032\n\025COMMAND_" +
      "DB_USER_HOSTS\020\236\001\022\036\n\031COMMAND_DB_ZUGRIFF_ST" +
      "ATUS\020\237\001\022\034\n\027COMMAND_DB_ZUGRIFF_TEST\020\240\001\022\024\n\020" +
      "COMMAND_PMA_OPEN\020\033\022\025\n\021COMMAND_PMA_CLOSE\020" +
      "\034\022\026\n\022COMMAND_BACKUP_RUN\020\036\022\034\n\030COMMAND_BACK" +
      "UP_SNAPSHOTS\020\037\022\031\n\025COMMAND_BACKUP_BROWSE\020 " +
      "\022\032\n\026COMMAND_BACKUP_RESTORE\020!\022\030\n\024COMMAND_S" +
      "TORAGE_TEST\020\"\022\037\n\033COMMAND_BACKUP_RESTORE_T" +
      "EST\020$\022\027\n\023COMMAND_NODE_DEPLOY\020(\022\030\n\024COMMAND" +
      "_NODE_RESTART\020)\022\025\n\021COMMAND_PODMAN_UP\0202\022\027\n" +
      "\023COMMAND_PODMAN_DOWN\0203\022\025\n\021COMMAND_PODMAN_" +
      "PS\0204\022\027\n\023COMMAND_PODMAN_LOGS\0205\022\031\n\025COMMAND_" +
      "PODMAN_STATUS\0206\022\032\n\026COMMAND_PODMAN_INSTALL" +
      "\0207\022\032\n\026COMMAND_SERVICE_STATUS\020=\022\021\n\rCOMMAND" +
      "_FACTS\020>\022\030\n\024COMMAND_SSH_OVERVIEW\020?\022\027\n\023COM" +
      "MAND_DRIFT_CHECK\020A\022\030\n\024COMMAND_AGENT_UPDAT" +
      "E\020B\022\025\n\021COMMAND_FILE_LIST\020F\022\025\n\021COMMAND_FIL" +
      "E_READ\020G\022\026\n\022COMMAND_FILE_WRITE\020H\022\027\n\023COMMA" +
      "ND_FILE_DELETE\020I\022\026\n\022COMMAND_FILE_MKDIR\020J\022" +
      "\026\n\022COMMAND_FILE_CHMOD\020K\022\030\n\024COMMAND_FILE_E" +
      "XTRACT\020L\022\025\n\021COMMAND_FILE_MOVE\020M\022\025\n\021COMMAN" +
      "D_FILE_COPY\020N\022\027\n\023COMMAND_FILE_UPLOAD\020O\022\036\n" +
      "\031COMMAND_FILE_UPLOAD_ABORT\020\256\001\022\031\n\025COMMAND" +
      "_FILE_DOWNLOAD\020T\022\031\n\025COMMAND_FILE_COMPRESS" +
      "\020U\022\026\n\022COMMAND_TRASH_LIST\020V\022\031\n\025COMMAND_TRAS" +
      "H_RESTORE\020W\022\027\n\023COMMAND_TRASH_EMPTY\020X\022\030\n\023C" +
      "OMMAND_PATH_BROWSE\020\235\001\022\024\n\020COMMAND_LOG_READ" +
      "\020d\022\024\n\017COMMAND_FTP_LOG\020\253\001\022\033\n\026COMMAND_FTP_C" +
      "ERT_ISSUE\020\254\001\022\034\n\027COMMAND_FTP_CERT_STATUS\020" +
      "\255\001\022\033\n\027COMMAND_TRAFFIC_COLLECT\020n\022\025\n\021COMMA" +
      "ND_NFT_APPLY\020P\022\036\n\032COMMAND_CROWDSEC_DECISI" +
      "ONS\020Q\022\032\n\026COMMAND_CROWDSEC_UNBAN\020R\022\030\n\024COMM" +
      "AND_CROWDSEC_BAN\020S\022\033\n\027COMMAND_CROWDSEC_ST" +
      "ATUS\020Y\022\034\n\027COMMAND_CROWDSEC_ALERTS\020\242\001\022\"\n\035C" +
      "OMMAND_CROWDSEC_ALERT_DETAIL\020\243\001\022\024\n\020COMMAN" +
      "D_WAF_HITS\020]\022\026\n\022COMMAND_MAIL_QUEUE\020Z\022\035\n\031C" +
      "OMMAND_MAIL_QUEUE_ACTION\020[\022\033\n\027COMMAND_MAI" +
      "L_REPUTATION\020o\022\025\n\020COMMAND_MAIL_LOG\020\230\001\022\035\n\030" +
      "COMMAND_MAIL_IMPORT_TEST\020\231\001\022\030\n\023COMMAND_MA" +
      "IL_IMPORT\020\232\001\022\034\n\027COMMAND_MAIL_CERT_ISSUE\020\233" +
      "\001\022\035\n\030COMMAND_MAIL_CERT_STATUS\020\234\001\022\032\n\026COMMA" +
      "ND_UPDATES_STATUS\020p\022\034\n\030COMMAND_PACKAGE_VE" +
      "RSIONS\020q\022\025\n\021COMMAND_AV_STATUS\020r\022\023\n\017COMMAN" +
      "D_AV_SCAN\020s\022\036\n\032COMMAND_QUARANTINE_RESTORE" +
      "\020u\022\035\n\031COMMAND_QUARANTINE_DELETE\020v\022\037\n\032COMM" +
      "AND_QUARANTINE_BESTAND\020\304\001\022\033\n\027COMMAND_APPA" +
      "RMOR_STATUS\020w\022\030\n\023COMMAND_APP_INSTALL\020\224\001\022\030" +
      "\n\023COMMAND_APP_CATALOG\020\225\001\022\034\n\027COMMAND_DISTR" +
      "O_PRECHECK\020\226\001\022\027\n\023COMMAND_DKIM_ROTATE\020\\\022\031" +
      "\n\024COMMAND_PHP_VERSIONS\020\227\001\022\027\n\023COMMAND_PHP_" +
      "INSTALL\020|\022\026\n\022COMMAND_PHP_REMOVE\020}\022\033\n\027COMM" +
      "AND_PHP_EXT_INSTALL\020~\022\032\n\026COMMAND_PHP_EXT_" +
      "REMOVE\020\177\022\027\n\022COMMAND_PHP_SOURCE\020\211\001\022\033\n\026COMM" +
      "AND_APACHE_MODULES\020\212\001\022\035\n\030COMMAND_COMPONEN" +
      "T_STATUS\020\213\001\022\036\n\031COMMAND_COMPONENT_INSTALL\020" +
      "\214\001\022\036\n\031COMMAND_COMPONENT_CONTROL\020\215\001\022\025\n\020COM" +
      "MAND_GIT_SYNC\020\216\001\022\027\n\022COMMAND_GIT_STATUS\020\217\001" +
      "\022\034\n\027COMMAND_COMPOSER_STATUS\020\244\001\022\032\n\025COMMAND" +
      "_COMPOSER_SAVE\020\245\001\022\031\n\024COMMAND_COMPOSER_RUN" +
      "\020\246\001\022\026\n\021COMMAND_WANDERUNG\020\220\001\022\032\n\025COMMAND_NO" +
      "DE_VERSIONS\020\200\001\022\031\n\024COMMAND_NODE_INSTALL\020\201\001" +
      "\022\030\n\023COMMAND_NODE_REMOVE\020\202\001\022\033\n\026COMMAND_WIL" +
      "DFLY_STATUS\020\203\001\022\034\n\027COMMAND_WILDFLY_INSTALL" +
      "\020\204\001\022\033\n\026COMMAND_WILDFLY_REMOVE\020\205\001\022\034\n\027COMMA" +
      "ND_WILDFLY_CONTROL\020\206\001\022\031\n\024COMMAND_WILDFLY_" +
      "USER\020\207\001\022\032\n\025COMMAND_WILDFLY_PROXY\020\210\001\022 \n\033C" +
      "OMMAND_WILDFLY_CONFIG_READ\020\247\001\022!\n\034COMMAND_" +
      "WILDFLY_CONFIG_WRITE\020\250\001\022\036\n\031COMMAND_BACKUP" +
      "_DB_RESTORE\020\251\001\022\031\n\024COMMAND_BACKUP_CHECK\020\252" +
      "\001\022\031\n\024COMMAND_LOG_BELEGUNG\020\257\001\022\033\n\026COMMAND_L" +
      "OG_AUFRAEUMEN\020\260\001\022\033\n\026COMMAND_DNS_TXT_SETZ" +
      "EN\020\261\001\022\033\n\026COMMAND_MAIL_STATISTIK\020\262\001\022\024\n\017CO" +
      "MMAND_BESTAND\020\263\001\022!\n\034COMMAND_PAKETE_AKTUAL" +
      "ISIEREN\020\264\001\022\036\n\031COMMAND_DOMAIN_UEBERGEBEN\020" +
      "\265\001\022!\n\034COMMAND_DOMAIN_UMZUG_PRUEFEN\020\266\001\022%\n " +
      "COMMAND_CONTAINER_VOLUMES_EXPORT\020\267\001\022%\n C" +
      "OMMAND_CONTAINER_VOLUMES_IMPORT\020\270\001\022 \n\033COM" +
      "MAND_WILDFLY_UEBERNEHMEN\020\271\001\022\'\n\"COMMAND_UM" +
      "ZUG_REPOSITORY_VERWERFEN\020\272\001\022\026\n\021COMMAND_PM" +
      "A_PROXY\020\273\001\022$\n\037COMMAND_BACKUP_POSTFACH_RES" +
      "TORE\020\274\001\022 \n\033COMMAND_MAIL_ARCHIV_ABHOLEN\020\275\001" +
      "\022 \n\033COMMAND_MAIL_ARCHIV_PRUEFEN\020\276\001\022\036\n\031COM" +
      "MAND_MAIL_ARCHIV_LESEN\020\277\001\022!\n\034COMMAND_MAIL" +
      "_ARCHIV_LOESCHEN\020\300\001\022\"\n\035COMMAND_MAIL_ARCHI" +
      "V_AUFLOESEN\020\301\001\022\032\n\025COMMAND_MAIL_BELEGUNG\020\302" +
      "\001\022\037\n\032COMMAND_MAIL_SIEVE_PRUEFEN\020\303\001\022\037\n\032CO" +
      "MMAND_MAILDIR_NACHTRAGEN\020\305\001\022\"\n\035COMMAND_SI" +
      "CHERHEIT_EREIGNISSE\020\306\001\022\026\n\022COMMAND_MOVE_AD" +
      "OPT\020a\022\030\n\024COMMAND_MOVE_CLEANUP\020`\"\004\010\014\020\014\"\004\010" +
      "#\020#\"\004\010<\020<\"\004\010@\020@\"\004\010t\020t\"\004\010x\020x\"\004\010y\020y\"\004\010" +
      "z\020z\"\004\010{\020{\"\004\010b\020b\"\004\010c\020c\"\004\010e\020e\"\004\010f" +
      "\020f\"\004\010g\020g\"\004\010h\020h\"\004\010i\020i\"\004\010j\020j\"\004\010" +
      "k\020k\"\004\010l\020l\"\004\010m\020m*\025COMMAND_TERMINAL_O" +
      "PEN*\026COMMAND_TERMINAL_INPUT*\027COMMAND_TER" +
      "MINAL_RESIZE*\026COMMAND_TERMINAL_CLOSE*\023CO" +
      "MMAND_CERT_UPLOAD*\026COMMAND_SERVICE_RELOAD" +
      "*\027COMMAND_RUNTIME_INSTALL*\025COMMAND_STORA" +
      "GE_MOUNT*\027COMMAND_QUARANTINE_LIST*\024COMMA" +
      "ND_MIGRATE_READ*\026COMMAND_MIGRATE_UNPACK*\024C" +
      "OMMAND_MIGRATE_COPY*\030COMMAND_MIGRATE_RELO" +
      "CATE*\023COMMAND_MIGRATE_CMS*\025COMMAND_MIGRA" +
      "TE_CHECK*\024COMMAND_MIGRATE_SYNC*\026COMMAND_" +
      "MIGRATE_DBPULL*\026COMMAND_MIGRATE_FREEZE*\024C" +
      "OMMAND_MIGRATE_IMAP*\026COMMAND_MIGRATE_VERIF" +
      "Y2\217\001\n\014AgentService\022=\n\006Enroll\022\030.kastra.v1" +
      ".EnrollRequest\032\031.kastra.v1.EnrollResponse" +
      "\022@\n\007Connect\022\027.kastra.v1.AgentMessage\032\030.ka" +
      "stra.v1.ServerMessage(\0010\001BS\n\034com.softwelo" +
      "p.kastra.grpc.v1P\001Z1softwelop.com/kastra/" +
      "agent/gen/kastra/v1;kastrav1b\006proto3"
    };
    // Parses descriptorData and resolves its imports against the three FileDescriptors in the
    // array. Calling their getDescriptor methods here forces those holder classes to initialize
    // before Agent's own schema is linked. If the bytes are malformed or an import cannot be
    // matched, the call throws and initialization of Agent fails, leaving every field of this
    // class unusable.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.galrono.kastra.grpc.v1.Common.getDescriptor(),
          com.galrono.kastra.grpc.v1.State.getDescriptor(),
        });
    // Top-level message types are indexed by their declaration order in the serialized schema,
    // from 0 for EnrollRequest to 24 for RunCommand. Each index here must match that order, or a
    // table would be bound to a different message's schema.
    internal_static_kastra_v1_EnrollRequest_descriptor =
      getDescriptor().getMessageType(0);
    // The name array lists the message's fields in declaration order, camel-cased, and the runtime
    // pairs entry i with field i. EnrollRequest has four names, so positions 0 to 3 map to
    // BootstrapToken, Hostname, CsrPem and Facts. Reordering or dropping one attaches accessors to
    // the wrong field.
    internal_static_kastra_v1_EnrollRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_EnrollRequest_descriptor,
        new java.lang.String[] { "BootstrapToken", "Hostname", "CsrPem", "Facts", });
    // Index 1 follows directly from 0. Every top-level lookup in this block advances by exactly
    // one, except around nested types, which use their own numbering.
    internal_static_kastra_v1_EnrollResponse_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_kastra_v1_EnrollResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_EnrollResponse_descriptor,
        new java.lang.String[] { "ServerId", "CertificatePem", "CaPem", "Error", });
    internal_static_kastra_v1_AgentMessage_descriptor =
      getDescriptor().getMessageType(2);
    // Nine names: eight field names, then Payload. The table reads names past the descriptor's
    // field count as oneof names, so a trailing entry like Payload must stay after all field
    // names. With eight fields, Payload sits at position 8.
    internal_static_kastra_v1_AgentMessage_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_AgentMessage_descriptor,
        new java.lang.String[] { "Hello", "Heartbeat", "Result", "Log", "Drift", "Facts", "Terminal", "Progress", "Payload", });
    internal_static_kastra_v1_Hello_descriptor =
      getDescriptor().getMessageType(3);
    // Four names for Hello: ServerId, AgentVersion, Facts and AppliedGeneration. ServerId and
    // AgentVersion also appear in other tables, but each table only interprets names against its
    // own descriptor.
    internal_static_kastra_v1_Hello_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Hello_descriptor,
        new java.lang.String[] { "ServerId", "AgentVersion", "Facts", "AppliedGeneration", });
    internal_static_kastra_v1_Heartbeat_descriptor =
      getDescriptor().getMessageType(4);
    // Seventeen names, one per Heartbeat position, from SentAt at 0 to WildflyWache at 16. Adding
    // a field to the schema without a name here shifts the pairing for every later entry.
    internal_static_kastra_v1_Heartbeat_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Heartbeat_descriptor,
        new java.lang.String[] { "SentAt", "Load1", "MemoryTotalBytes", "MemoryAvailableBytes", "DiskTotalBytes", "DiskFreeBytes", "ServiceStatus", "Load5", "Load15", "CpuBusyRatio", "CpuIowaitRatio", "CpuStealRatio", "SwapTotalBytes", "SwapFreeBytes", "OomKills", "OomLetzte", "WildflyWache", });
    // Uses getNestedType(0), the first type declared inside Heartbeat, rather than a top-level
    // index. It therefore reads a descriptor assigned two statements earlier, and must stay after
    // that assignment.
    internal_static_kastra_v1_Heartbeat_ServiceStatusEntry_descriptor =
      internal_static_kastra_v1_Heartbeat_descriptor.getNestedType(0);
    internal_static_kastra_v1_Heartbeat_ServiceStatusEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Heartbeat_ServiceStatusEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Index 5 follows Heartbeat's 4 directly, because ServiceStatusEntry, though handled just
    // above, is not a top-level type.
    internal_static_kastra_v1_WildflyWache_descriptor =
      getDescriptor().getMessageType(5);
    internal_static_kastra_v1_WildflyWache_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_WildflyWache_descriptor,
        new java.lang.String[] { "Zustand", "Versuche", "Verlauf", "AufgegebenAt", });
    internal_static_kastra_v1_WildflyVersuch_descriptor =
      getDescriptor().getMessageType(6);
    // Four names, At, Art, Ursache and Detail, paired in that order with WildflyVersuch's four
    // fields.
    internal_static_kastra_v1_WildflyVersuch_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_WildflyVersuch_descriptor,
        new java.lang.String[] { "At", "Art", "Ursache", "Detail", });
    internal_static_kastra_v1_NodeFacts_descriptor =
      getDescriptor().getMessageType(7);
    // Sixteen names for NodeFacts. Several of them, such as Ipv4, Ipv6 and Runtimes, are mapped
    // purely by position like the rest, so their order must match the schema.
    internal_static_kastra_v1_NodeFacts_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_NodeFacts_descriptor,
        new java.lang.String[] { "Hostname", "OsId", "OsVersion", "Kernel", "Architecture", "CpuCores", "MemoryTotalBytes", "Ipv4", "Ipv6", "Runtimes", "InstalledServices", "AgentVersion", "WwwFilesystem", "ContainerSubnets", "MariadbSocket", "BestandKennung", });
    internal_static_kastra_v1_InstalledRuntime_descriptor =
      getDescriptor().getMessageType(8);
    internal_static_kastra_v1_InstalledRuntime_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_InstalledRuntime_descriptor,
        new java.lang.String[] { "Type", "Version", "BinaryPath", "Direktiven", });
    internal_static_kastra_v1_PhpDirektive_descriptor =
      getDescriptor().getMessageType(9);
    // PhpDirektive at index 9 is the smallest message with more than one field in this block, with
    // two names: Name and Access.
    internal_static_kastra_v1_PhpDirektive_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_PhpDirektive_descriptor,
        new java.lang.String[] { "Name", "Access", });
    internal_static_kastra_v1_CommandResult_descriptor =
      getDescriptor().getMessageType(10);
    // CommandResult at index 10. The name Payload appears here as an ordinary field name in the
    // middle of the list, while in AgentMessage it comes after the fields. Only its position
    // relative to the descriptor's field count decides how it is read.
    internal_static_kastra_v1_CommandResult_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_CommandResult_descriptor,
        new java.lang.String[] { "CommandId", "Success", "Error", "Apply", "Payload", "FinishedAt", });
    internal_static_kastra_v1_LogChunk_descriptor =
      getDescriptor().getMessageType(11);
    // Five names for LogChunk, with Final and NextOffset at positions 3 and 4.
    internal_static_kastra_v1_LogChunk_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_LogChunk_descriptor,
        new java.lang.String[] { "CommandId", "SubscriptionId", "Lines", "Final", "NextOffset", });
    internal_static_kastra_v1_CommandProgress_descriptor =
      getDescriptor().getMessageType(12);
    // Six names for CommandProgress. Done and Total come before BytesDone and BytesTotal, and
    // Current is last at position 5.
    internal_static_kastra_v1_CommandProgress_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_CommandProgress_descriptor,
        new java.lang.String[] { "CommandId", "Done", "Total", "BytesDone", "BytesTotal", "Current", });
    internal_static_kastra_v1_TerminalOutput_descriptor =
      getDescriptor().getMessageType(13);
    // Five names for TerminalOutput, from SessionId at 0 to Error at 4.
    internal_static_kastra_v1_TerminalOutput_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_TerminalOutput_descriptor,
        new java.lang.String[] { "SessionId", "Data", "Closed", "ExitCode", "Error", });
    internal_static_kastra_v1_TerminalCommand_descriptor =
      getDescriptor().getMessageType(14);
    // Six names: SessionId, then Open, Input, Resize and Close, then Action. Action comes after
    // the five field names, so it is read as a oneof name, and these six entries must keep their
    // order.
    internal_static_kastra_v1_TerminalCommand_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_TerminalCommand_descriptor,
        new java.lang.String[] { "SessionId", "Open", "Input", "Resize", "Close", "Action", });
    internal_static_kastra_v1_TerminalOpen_descriptor =
      getDescriptor().getMessageType(15);
    // Five names for TerminalOpen. Cols and Rows sit at positions 2 and 3 here but at 0 and 1 in
    // TerminalSize, since each table counts positions only within its own message.
    internal_static_kastra_v1_TerminalOpen_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_TerminalOpen_descriptor,
        new java.lang.String[] { "User", "Home", "Cols", "Rows", "IdleTimeoutSeconds", });
    internal_static_kastra_v1_TerminalSize_descriptor =
      getDescriptor().getMessageType(16);
    internal_static_kastra_v1_TerminalSize_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_TerminalSize_descriptor,
        new java.lang.String[] { "Cols", "Rows", });
    internal_static_kastra_v1_DriftReport_descriptor =
      getDescriptor().getMessageType(17);
    // Three names for DriftReport: DetectedAt, Items and Corrected.
    internal_static_kastra_v1_DriftReport_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_DriftReport_descriptor,
        new java.lang.String[] { "DetectedAt", "Items", "Corrected", });
    internal_static_kastra_v1_DriftItem_descriptor =
      getDescriptor().getMessageType(18);
    // Six names for DriftItem, two of them hash-named (ExpectedSha256 and ActualSha256), mapped by
    // position like the rest.
    internal_static_kastra_v1_DriftItem_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_DriftItem_descriptor,
        new java.lang.String[] { "Path", "ExpectedSha256", "ActualSha256", "Diff", "Missing", "Unmanaged", });
    internal_static_kastra_v1_ServerMessage_descriptor =
      getDescriptor().getMessageType(19);
    // ServerMessage at index 19: six names followed by a trailing Payload, the same layout as the
    // AgentMessage table.
    internal_static_kastra_v1_ServerMessage_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_ServerMessage_descriptor,
        new java.lang.String[] { "ApplyState", "RunCommand", "TailLog", "Cancel", "Ping", "Terminal", "Payload", });
    internal_static_kastra_v1_Ping_descriptor =
      getDescriptor().getMessageType(20);
    // Ping at index 20 has a one-entry table, so position 0, SentAt, is its only mapping.
    internal_static_kastra_v1_Ping_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_Ping_descriptor,
        new java.lang.String[] { "SentAt", });
    internal_static_kastra_v1_ApplyState_descriptor =
      getDescriptor().getMessageType(21);
    // Three names for ApplyState: CommandId, State and DryRun.
    internal_static_kastra_v1_ApplyState_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_ApplyState_descriptor,
        new java.lang.String[] { "CommandId", "State", "DryRun", });
    internal_static_kastra_v1_CancelCommand_descriptor =
      getDescriptor().getMessageType(22);
    // CancelCommand at index 22 has one name, CommandId, the same name several other tables use at
    // position 0.
    internal_static_kastra_v1_CancelCommand_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_CancelCommand_descriptor,
        new java.lang.String[] { "CommandId", });
    internal_static_kastra_v1_TailLog_descriptor =
      getDescriptor().getMessageType(23);
    // Seven names for TailLog, from SubscriptionId at 0 to FromOffset at 6.
    internal_static_kastra_v1_TailLog_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_TailLog_descriptor,
        new java.lang.String[] { "SubscriptionId", "Path", "InitialLines", "Follow", "Filter", "Stop", "FromOffset", });
    internal_static_kastra_v1_RunCommand_descriptor =
      getDescriptor().getMessageType(24);
    // RunCommand at index 24 is the last top-level lookup, so this file yields 25 top-level
    // message types in all, numbered 0 to 24.
    internal_static_kastra_v1_RunCommand_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_RunCommand_descriptor,
        new java.lang.String[] { "CommandId", "Type", "Args", "Payload", "TimeoutSeconds", });
    // Like Heartbeat's entry, ArgsEntry comes from getNestedType(0) on its parent. It depends on
    // the RunCommand descriptor being assigned first, which the statement order here guarantees.
    internal_static_kastra_v1_RunCommand_ArgsEntry_descriptor =
      internal_static_kastra_v1_RunCommand_descriptor.getNestedType(0);
    // Key and Value name the two fields of each Args entry, in that order.
    internal_static_kastra_v1_RunCommand_ArgsEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_kastra_v1_RunCommand_ArgsEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Runs only after every descriptor and table above has been assigned. It resolves the feature
    // settings of all descriptors in the file at once, during class initialization rather than on
    // later use.
    descriptor.resolveAllFeaturesImmutable();
    // Refers to each dependency holder once more after Agent's own setup. The returned descriptors
    // are discarded.
    com.google.protobuf.TimestampProto.getDescriptor();
    com.galrono.kastra.grpc.v1.Common.getDescriptor();
    com.galrono.kastra.grpc.v1.State.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
