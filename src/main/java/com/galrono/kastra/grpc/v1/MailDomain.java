/*
 * Holds one mail domain's settings as an immutable protobuf message: its id, name, mode and active
 * flag, lists of mailboxes, aliases and SMTP users, catch-all target, DKIM data, rate and size
 * limits, spam and archive rules, hostnames and two optional certificates. Instances are made
 * either by the nested Builder, whose setters record each touched field in a bit mask that
 * buildPartial reads to copy values over, or by PARSER, which feeds a CodedInputStream through
 * Builder.mergeFrom. writeTo and getSerializedSize emit only fields that differ from their
 * defaults, in field-number order, and equals and hashCode compare the same set of fields. String
 * fields are stored as either String or ByteString and converted on demand, with the converted
 * form cached back into the field. Descriptors and reflective accessors come from State.
 */
package com.galrono.kastra.grpc.v1;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilder;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

// Protobuf Java Version: 4.36.2
/**
 * Protobuf type {@code kastra.v1.MailDomain}
 */
public final class MailDomain extends GeneratedMessage
		implements
		    // @@protoc_insertion_point(message_implements:kastra.v1.MailDomain)
		    MailDomainOrBuilder {
	private static final long serialVersionUID = 0L;
	static {
		// Runs once at class load and checks that the protobuf runtime on the classpath can serve
		// code written against 4.36.2; an incompatible runtime makes this check throw, so class
		// initialization fails before any message can be built.
		RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, /* major= */ 4,
				/* minor= */ 36, /* patch= */ 2, /* suffix= */ "", "MailDomain");
	}
	// Use MailDomain.newBuilder() to construct.
	private MailDomain(GeneratedMessage.Builder<?> builder) {
		// Only the superclass state is set up here; buildPartial fills every field of the new
		// message after this constructor returns.
		super(builder);
	}
	/**
	 * Private no-argument constructor; the only call in the class is the one that creates
	 * DEFAULT_INSTANCE, so every field gets its protobuf default here.
	 */
	private MailDomain() {
		name_ = "";
		mode_ = "";
		// The three object lists start as the shared immutable empty list, so the default instance
		// can never be changed by a caller.
		mailboxes_ = java.util.Collections.emptyList();
		aliases_ = java.util.Collections.emptyList();
		smtpUsers_ = java.util.Collections.emptyList();
		catchAllTarget_ = "";
		dkimSelector_ = "";
		dkimPrivateKey_ = "";
		// The string lists start as the immutable empty LazyStringArrayList; builders copy before
		// they write, so this shared instance is never changed.
		spamNie_ = com.google.protobuf.LazyStringArrayList.emptyList();
		spamImmer_ = com.google.protobuf.LazyStringArrayList.emptyList();
		archivUmfang_ = "";
		webmailHostname_ = "";
		mailprogrammHostname_ = "";
	}

	/**
	 * Message type metadata is kept in State; both the static and the instance accessor return the
	 * same descriptor object.
	 */
	public static final Descriptors.Descriptor getDescriptor() {
		return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_MailDomain_descriptor;
	}

	@Override
	public Descriptors.Descriptor getDescriptorForType() {
		return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_MailDomain_descriptor;
	}

	/**
	 * The accessor table backs reflective field access through the Message interface;
	 * ensureFieldAccessorsInitialized binds it to this class and its Builder on first use, so
	 * later calls only return it.
	 */
	@Override
	protected FieldAccessorTable internalGetFieldAccessorTable() {
		return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_MailDomain_fieldAccessorTable
				.ensureFieldAccessorsInitialized(com.galrono.kastra.grpc.v1.MailDomain.class,
						com.galrono.kastra.grpc.v1.MailDomain.Builder.class);
	}

	/**
	 * Presence bits for the message: only 0x1 (webmail_zertifikat) and 0x2
	 * (selbsteinrichtung_zertifikat) are used, set by buildPartial0 from the builder's own, wider
	 * bit layout.
	 */
	private int bitField0_;
	public static final int ID_FIELD_NUMBER = 1;
	private long id_ = 0L;
	/**
	 * <pre>
	 * Domain-ID.
	 * </pre>
	 *
	 * <code>int64 id = 1;</code>
	 *
	 * @return The id.
	 */
	@Override
	public long getId() {
		return id_;
	}

	public static final int NAME_FIELD_NUMBER = 2;
	/**
	 * Holds either a String or a UTF-8 ByteString; volatile so that a form cached by one reader
	 * thread is seen whole by others, and both forms always stand for the same text.
	 */
	@SuppressWarnings("serial")
	private volatile Object name_ = "";
	/**
	 * <pre>
	 * Domain-Name (z. B. "example.com").
	 * </pre>
	 *
	 * <code>string name = 2;</code>
	 *
	 * @return The name.
	 */
	@Override
	public String getName() {
		// If the field still holds the bytes read by the parser, they are decoded once and the
		// String is stored back, so later calls take the first branch without decoding again.
		Object ref = name_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			name_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 * Domain-Name (z. B. "example.com").
	 * </pre>
	 *
	 * <code>string name = 2;</code>
	 *
	 * @return The bytes for name.
	 */
	@Override
	public ByteString getNameBytes() {
		// Mirror of getName: a String is encoded once to UTF-8 bytes and cached, so serialization
		// and byte readers reuse the same ByteString; the field flips to whichever form was last
		// asked for.
		Object ref = name_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			name_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int MODE_FIELD_NUMBER = 3;
	@SuppressWarnings("serial")
	private volatile Object mode_ = "";
	/**
	 * <pre>
	 * Mail-Modus der Domain.
	 * </pre>
	 *
	 * <code>string mode = 3;</code>
	 *
	 * @return The mode.
	 */
	@Override
	public String getMode() {
		// Same lazy String/ByteString caching as getName, applied to the mode field.
		Object ref = mode_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			mode_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 * Mail-Modus der Domain.
	 * </pre>
	 *
	 * <code>string mode = 3;</code>
	 *
	 * @return The bytes for mode.
	 */
	@Override
	public ByteString getModeBytes() {
		// Encodes and caches the mode as UTF-8 bytes the first time the bytes form is asked for.
		Object ref = mode_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			mode_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int ACTIVE_FIELD_NUMBER = 4;
	/**
	 * Plain proto3 bool with no presence tracking: false and "never set" cannot be told apart, and
	 * false is never written to the wire.
	 */
	private boolean active_ = false;
	/**
	 * <pre>
	 * Ob die Domain aktiv ist.
	 * </pre>
	 *
	 * <code>bool active = 4;</code>
	 *
	 * @return The active.
	 */
	@Override
	public boolean getActive() {
		return active_;
	}

	public static final int MAILBOXES_FIELD_NUMBER = 5;
	/**
	 * After construction this list is either the shared empty list, an unmodifiable wrapper made
	 * by buildPartialRepeatedFields, or the list built by a RepeatedFieldBuilder, so the getters
	 * hand it out without copying.
	 */
	@SuppressWarnings("serial")
	private List<Mailbox> mailboxes_;
	/**
	 * <pre>
	 * Mailboxen der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
	 */
	@Override
	public List<Mailbox> getMailboxesList() {
		// Returns the stored list itself; callers must not cast it to a mutable type, since it may
		// be shared with a builder or another message.
		return mailboxes_;
	}
	/**
	 * <pre>
	 * Mailboxen der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
	 */
	@Override
	public List<? extends MailboxOrBuilder> getMailboxesOrBuilderList() {
		return mailboxes_;
	}
	/**
	 * <pre>
	 * Mailboxen der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
	 */
	@Override
	public int getMailboxesCount() {
		return mailboxes_.size();
	}
	/**
	 * <pre>
	 * Mailboxen der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
	 */
	@Override
	public Mailbox getMailboxes(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getMailboxesCount() minus 1,
		// as with any List.
		return mailboxes_.get(index);
	}
	/**
	 * <pre>
	 * Mailboxen der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
	 */
	@Override
	public MailboxOrBuilder getMailboxesOrBuilder(int index) {
		return mailboxes_.get(index);
	}

	public static final int ALIASES_FIELD_NUMBER = 6;
	@SuppressWarnings("serial")
	private List<MailAlias> aliases_;
	/**
	 * <pre>
	 * Aliase.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
	 */
	@Override
	public List<MailAlias> getAliasesList() {
		return aliases_;
	}
	/**
	 * <pre>
	 * Aliase.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
	 */
	@Override
	public List<? extends MailAliasOrBuilder> getAliasesOrBuilderList() {
		return aliases_;
	}
	/**
	 * <pre>
	 * Aliase.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
	 */
	@Override
	public int getAliasesCount() {
		return aliases_.size();
	}
	/**
	 * <pre>
	 * Aliase.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
	 */
	@Override
	public MailAlias getAliases(int index) {
		return aliases_.get(index);
	}
	/**
	 * <pre>
	 * Aliase.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
	 */
	@Override
	public MailAliasOrBuilder getAliasesOrBuilder(int index) {
		return aliases_.get(index);
	}

	public static final int SMTP_USERS_FIELD_NUMBER = 7;
	@SuppressWarnings("serial")
	private List<SmtpUser> smtpUsers_;
	/**
	 * <pre>
	 * SMTP-Nutzer der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
	 */
	@Override
	public List<SmtpUser> getSmtpUsersList() {
		return smtpUsers_;
	}
	/**
	 * <pre>
	 * SMTP-Nutzer der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
	 */
	@Override
	public List<? extends SmtpUserOrBuilder> getSmtpUsersOrBuilderList() {
		return smtpUsers_;
	}
	/**
	 * <pre>
	 * SMTP-Nutzer der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
	 */
	@Override
	public int getSmtpUsersCount() {
		return smtpUsers_.size();
	}
	/**
	 * <pre>
	 * SMTP-Nutzer der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
	 */
	@Override
	public SmtpUser getSmtpUsers(int index) {
		return smtpUsers_.get(index);
	}
	/**
	 * <pre>
	 * SMTP-Nutzer der Domain.
	 * </pre>
	 *
	 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
	 */
	@Override
	public SmtpUserOrBuilder getSmtpUsersOrBuilder(int index) {
		return smtpUsers_.get(index);
	}

	public static final int CATCH_ALL_TARGET_FIELD_NUMBER = 8;
	@SuppressWarnings("serial")
	private volatile Object catchAllTarget_ = "";
	/**
	 * <pre>
	 * Zieladresse der Catch-all-Regel; leer = keine.
	 * </pre>
	 *
	 * <code>string catch_all_target = 8;</code>
	 *
	 * @return The catchAllTarget.
	 */
	@Override
	public String getCatchAllTarget() {
		// Decodes the parsed bytes once and caches the String, like getName.
		Object ref = catchAllTarget_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			catchAllTarget_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 * Zieladresse der Catch-all-Regel; leer = keine.
	 * </pre>
	 *
	 * <code>string catch_all_target = 8;</code>
	 *
	 * @return The bytes for catchAllTarget.
	 */
	@Override
	public ByteString getCatchAllTargetBytes() {
		// Caches the UTF-8 encoding so writeTo and later byte readers reuse it.
		Object ref = catchAllTarget_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			catchAllTarget_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int DKIM_SELECTOR_FIELD_NUMBER = 9;
	@SuppressWarnings("serial")
	private volatile Object dkimSelector_ = "";
	/**
	 * <pre>
	 * DKIM-Selektor der Domain.
	 * </pre>
	 *
	 * <code>string dkim_selector = 9;</code>
	 *
	 * @return The dkimSelector.
	 */
	@Override
	public String getDkimSelector() {
		// Same lazy decoding and caching as getName, for the selector.
		Object ref = dkimSelector_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			dkimSelector_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 * DKIM-Selektor der Domain.
	 * </pre>
	 *
	 * <code>string dkim_selector = 9;</code>
	 *
	 * @return The bytes for dkimSelector.
	 */
	@Override
	public ByteString getDkimSelectorBytes() {
		Object ref = dkimSelector_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			dkimSelector_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int DKIM_PRIVATE_KEY_FIELD_NUMBER = 10;
	@SuppressWarnings("serial")
	private volatile Object dkimPrivateKey_ = "";
	/**
	 * <pre>
	 * Privater DKIM-Schlüssel der Domain.
	 * </pre>
	 *
	 * <code>string dkim_private_key = 10;</code>
	 *
	 * @return The dkimPrivateKey.
	 */
	@Override
	public String getDkimPrivateKey() {
		// Same lazy decoding and caching as getName; the key text is returned as stored, with no
		// further processing here.
		Object ref = dkimPrivateKey_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			dkimPrivateKey_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 * Privater DKIM-Schlüssel der Domain.
	 * </pre>
	 *
	 * <code>string dkim_private_key = 10;</code>
	 *
	 * @return The bytes for dkimPrivateKey.
	 */
	@Override
	public ByteString getDkimPrivateKeyBytes() {
		// Encodes to UTF-8 once and caches the bytes in the field.
		Object ref = dkimPrivateKey_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			dkimPrivateKey_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int SUBSCRIPTION_ID_FIELD_NUMBER = 11;
	private long subscriptionId_ = 0L;
	/**
	 * <pre>
	 * Abo-Identität.
	 * </pre>
	 *
	 * <code>int64 subscription_id = 11;</code>
	 *
	 * @return The subscriptionId.
	 */
	@Override
	public long getSubscriptionId() {
		return subscriptionId_;
	}

	public static final int RATE_LIMIT_PER_HOUR_FIELD_NUMBER = 12;
	/**
	 * int32 on the wire: a negative value is sign-extended and so always costs ten varint bytes
	 * plus its tag, while 0 is not written at all.
	 */
	private int rateLimitPerHour_ = 0;
	/**
	 * <pre>
	 * Höchstzahl der Mails pro Stunde.
	 * </pre>
	 *
	 * <code>int32 rate_limit_per_hour = 12;</code>
	 *
	 * @return The rateLimitPerHour.
	 */
	@Override
	public int getRateLimitPerHour() {
		return rateLimitPerHour_;
	}

	public static final int SPAM_IM_POSTEINGANG_FIELD_NUMBER = 13;
	/**
	 * Proto3 bool without presence: false is the default and is left out of writeTo,
	 * getSerializedSize and mergeFrom.
	 */
	private boolean spamImPosteingang_ = false;
	/**
	 * <pre>
	 * Spam-Regeln.
	 * </pre>
	 *
	 * <code>bool spam_im_posteingang = 13;</code>
	 *
	 * @return The spamImPosteingang.
	 */
	@Override
	public boolean getSpamImPosteingang() {
		return spamImPosteingang_;
	}

	public static final int SPAM_NIE_FIELD_NUMBER = 14;
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList spamNie_ = com.google.protobuf.LazyStringArrayList.emptyList();
	/**
	 * <code>repeated string spam_nie = 14;</code>
	 * @return A list containing the spamNie.
	 */
	public com.google.protobuf.ProtocolStringList getSpamNieList() {
		return spamNie_;
	}
	/**
	 * <code>repeated string spam_nie = 14;</code>
	 * @return The count of spamNie.
	 */
	public int getSpamNieCount() {
		return spamNie_.size();
	}
	/**
	 * <code>repeated string spam_nie = 14;</code>
	 * @param index The index of the element to return.
	 * @return The spamNie at the given index.
	 */
	public String getSpamNie(int index) {
		// Returns the element as a String, decoding and caching it inside the list if it was
		// stored as bytes.
		return spamNie_.get(index);
	}
	/**
	 * <code>repeated string spam_nie = 14;</code>
	 * @param index The index of the value to return.
	 * @return The bytes of the spamNie at the given index.
	 */
	public ByteString getSpamNieBytes(int index) {
		// Returns the element's UTF-8 bytes, converting inside the list if it was stored as a
		// String.
		return spamNie_.getByteString(index);
	}

	public static final int SPAM_IMMER_FIELD_NUMBER = 15;
	@SuppressWarnings("serial")
	private com.google.protobuf.LazyStringArrayList spamImmer_ = com.google.protobuf.LazyStringArrayList.emptyList();
	/**
	 * <code>repeated string spam_immer = 15;</code>
	 * @return A list containing the spamImmer.
	 */
	public com.google.protobuf.ProtocolStringList getSpamImmerList() {
		return spamImmer_;
	}
	/**
	 * <code>repeated string spam_immer = 15;</code>
	 * @return The count of spamImmer.
	 */
	public int getSpamImmerCount() {
		return spamImmer_.size();
	}
	/**
	 * <code>repeated string spam_immer = 15;</code>
	 * @param index The index of the element to return.
	 * @return The spamImmer at the given index.
	 */
	public String getSpamImmer(int index) {
		return spamImmer_.get(index);
	}
	/**
	 * <code>repeated string spam_immer = 15;</code>
	 * @param index The index of the value to return.
	 * @return The bytes of the spamImmer at the given index.
	 */
	public ByteString getSpamImmerBytes(int index) {
		return spamImmer_.getByteString(index);
	}

	public static final int ARCHIV_ID_FIELD_NUMBER = 16;
	/**
	 * int64 with implicit presence: zero is treated as unset everywhere in this class.
	 */
	private long archivId_ = 0L;
	/**
	 * <pre>
	 * Archiv-Regeln.
	 * </pre>
	 *
	 * <code>int64 archiv_id = 16;</code>
	 *
	 * @return The archivId.
	 */
	@Override
	public long getArchivId() {
		return archivId_;
	}

	public static final int ARCHIV_UMFANG_FIELD_NUMBER = 17;
	@SuppressWarnings("serial")
	private volatile Object archivUmfang_ = "";
	/**
	 * <code>string archiv_umfang = 17;</code>
	 * @return The archivUmfang.
	 */
	@Override
	public String getArchivUmfang() {
		// Decodes the parsed bytes once and stores the String back, like getName.
		Object ref = archivUmfang_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			archivUmfang_ = s;
			return s;
		}
	}
	/**
	 * <code>string archiv_umfang = 17;</code>
	 * @return The bytes for archivUmfang.
	 */
	@Override
	public ByteString getArchivUmfangBytes() {
		Object ref = archivUmfang_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			archivUmfang_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int ARCHIV_SPAM_FIELD_NUMBER = 18;
	private boolean archivSpam_ = false;
	/**
	 * <code>bool archiv_spam = 18;</code>
	 * @return The archivSpam.
	 */
	@Override
	public boolean getArchivSpam() {
		return archivSpam_;
	}

	public static final int NACHRICHT_MAX_BYTES_FIELD_NUMBER = 19;
	/**
	 * int64 with implicit presence; zero is neither written nor merged, so a merge cannot reset a
	 * nonzero value back to zero.
	 */
	private long nachrichtMaxBytes_ = 0L;
	/**
	 * <pre>
	 * Maximale Nachrichtengröße in Bytes.
	 * </pre>
	 *
	 * <code>int64 nachricht_max_bytes = 19;</code>
	 *
	 * @return The nachrichtMaxBytes.
	 */
	@Override
	public long getNachrichtMaxBytes() {
		return nachrichtMaxBytes_;
	}

	public static final int WEBMAIL_HOSTNAME_FIELD_NUMBER = 20;
	@SuppressWarnings("serial")
	private volatile Object webmailHostname_ = "";
	/**
	 * <pre>
	 * Webmail-Anbindung.
	 * </pre>
	 *
	 * <code>string webmail_hostname = 20;</code>
	 *
	 * @return The webmailHostname.
	 */
	@Override
	public String getWebmailHostname() {
		Object ref = webmailHostname_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			webmailHostname_ = s;
			return s;
		}
	}
	/**
	 * <pre>
	 * Webmail-Anbindung.
	 * </pre>
	 *
	 * <code>string webmail_hostname = 20;</code>
	 *
	 * @return The bytes for webmailHostname.
	 */
	@Override
	public ByteString getWebmailHostnameBytes() {
		Object ref = webmailHostname_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			webmailHostname_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	public static final int WEBMAIL_ZERTIFIKAT_FIELD_NUMBER = 21;
	/**
	 * Null when the field was not set; the getters substitute Certificate's default instance, so
	 * presence must be read from hasWebmailZertifikat rather than from the getter's result.
	 */
	private com.galrono.kastra.grpc.v1.Certificate webmailZertifikat_;
	/**
	 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
	 * @return Whether the webmailZertifikat field is set.
	 */
	@Override
	public boolean hasWebmailZertifikat() {
		// Reads presence bit 0x1, which buildPartial0 sets only when the builder had this field
		// marked.
		return ((bitField0_ & 0x00000001) != 0);
	}
	/**
	 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
	 * @return The webmailZertifikat.
	 */
	@Override
	public com.galrono.kastra.grpc.v1.Certificate getWebmailZertifikat() {
		// Never returns null: an absent certificate reads as Certificate's default instance.
		return webmailZertifikat_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
				: webmailZertifikat_;
	}
	/**
	 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
	 */
	@Override
	public com.galrono.kastra.grpc.v1.CertificateOrBuilder getWebmailZertifikatOrBuilder() {
		return webmailZertifikat_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
				: webmailZertifikat_;
	}

	public static final int SELBSTEINRICHTUNG_ZERTIFIKAT_FIELD_NUMBER = 22;
	/**
	 * Same presence scheme as webmailZertifikat_, with message bit 0x2.
	 */
	private com.galrono.kastra.grpc.v1.Certificate selbsteinrichtungZertifikat_;
	/**
	 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
	 * @return Whether the selbsteinrichtungZertifikat field is set.
	 */
	@Override
	public boolean hasSelbsteinrichtungZertifikat() {
		// Reads presence bit 0x2 of the message's bit mask.
		return ((bitField0_ & 0x00000002) != 0);
	}
	/**
	 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
	 * @return The selbsteinrichtungZertifikat.
	 */
	@Override
	public com.galrono.kastra.grpc.v1.Certificate getSelbsteinrichtungZertifikat() {
		// Never returns null; the default Certificate stands in when the field is absent.
		return selbsteinrichtungZertifikat_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
				: selbsteinrichtungZertifikat_;
	}
	/**
	 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
	 */
	@Override
	public com.galrono.kastra.grpc.v1.CertificateOrBuilder getSelbsteinrichtungZertifikatOrBuilder() {
		return selbsteinrichtungZertifikat_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
				: selbsteinrichtungZertifikat_;
	}

	public static final int MAILPROGRAMM_HOSTNAME_FIELD_NUMBER = 23;
	@SuppressWarnings("serial")
	private volatile Object mailprogrammHostname_ = "";
	/**
	 * <code>string mailprogramm_hostname = 23;</code>
	 * @return The mailprogrammHostname.
	 */
	@Override
	public String getMailprogrammHostname() {
		// Lazily decodes and caches like getName.
		Object ref = mailprogrammHostname_;
		if (ref instanceof String) {
			return (String) ref;
		} else {
			ByteString bs = (ByteString) ref;
			String s = bs.toStringUtf8();
			mailprogrammHostname_ = s;
			return s;
		}
	}
	/**
	 * <code>string mailprogramm_hostname = 23;</code>
	 * @return The bytes for mailprogrammHostname.
	 */
	@Override
	public ByteString getMailprogrammHostnameBytes() {
		Object ref = mailprogrammHostname_;
		if (ref instanceof String) {
			ByteString b = ByteString.copyFromUtf8((String) ref);
			mailprogrammHostname_ = b;
			return b;
		} else {
			return (ByteString) ref;
		}
	}

	/**
	 * Tri-state cache: -1 not yet checked, 0 false, 1 true; this class assigns only 1, so the
	 * check always ends true.
	 */
	private byte memoizedIsInitialized = -1;
	@Override
	public final boolean isInitialized() {
		byte isInitialized = memoizedIsInitialized;
		if (isInitialized == 1)
			return true;
		if (isInitialized == 0)
			return false;

		// No field of this message is required and its nested messages are not checked here, so
		// the first call records true and returns it.
		memoizedIsInitialized = 1;
		return true;
	}

	/**
	 * Fields are written in ascending field number; each scalar or string is skipped when it
	 * equals its default, while the two certificates are written whenever their presence bit is
	 * set, even if they are empty.
	 */
	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		if (id_ != 0L) {
			output.writeInt64(1, id_);
		}
		// isStringEmpty inspects the stored form, String or ByteString, so no conversion happens
		// just to decide whether to write.
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(name_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 2, name_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(mode_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 3, mode_);
		}
		if (active_) {
			output.writeBool(4, active_);
		}
		// Each list element is written as its own length-delimited record under the same field
		// number, so an empty list writes nothing.
		for (int i = 0; i < mailboxes_.size(); i++) {
			output.writeMessage(5, mailboxes_.get(i));
		}
		for (int i = 0; i < aliases_.size(); i++) {
			output.writeMessage(6, aliases_.get(i));
		}
		for (int i = 0; i < smtpUsers_.size(); i++) {
			output.writeMessage(7, smtpUsers_.get(i));
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(catchAllTarget_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 8, catchAllTarget_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(dkimSelector_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 9, dkimSelector_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(dkimPrivateKey_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 10, dkimPrivateKey_);
		}
		if (subscriptionId_ != 0L) {
			output.writeInt64(11, subscriptionId_);
		}
		if (rateLimitPerHour_ != 0) {
			output.writeInt32(12, rateLimitPerHour_);
		}
		if (spamImPosteingang_ != false) {
			output.writeBool(13, spamImPosteingang_);
		}
		// getRaw passes the element in whatever form it is stored; writeString then writes a
		// String or ByteString without caching a conversion.
		for (int i = 0; i < spamNie_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 14, spamNie_.getRaw(i));
		}
		for (int i = 0; i < spamImmer_.size(); i++) {
			com.google.protobuf.GeneratedMessage.writeString(output, 15, spamImmer_.getRaw(i));
		}
		if (archivId_ != 0L) {
			output.writeInt64(16, archivId_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(archivUmfang_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 17, archivUmfang_);
		}
		if (archivSpam_ != false) {
			output.writeBool(18, archivSpam_);
		}
		if (nachrichtMaxBytes_ != 0L) {
			output.writeInt64(19, nachrichtMaxBytes_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(webmailHostname_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 20, webmailHostname_);
		}
		// Uses the presence bit, not a null check, and writes the getter's value, so a certificate
		// set to an empty message still produces a tag with length zero.
		if (((bitField0_ & 0x00000001) != 0)) {
			output.writeMessage(21, getWebmailZertifikat());
		}
		if (((bitField0_ & 0x00000002) != 0)) {
			output.writeMessage(22, getSelbsteinrichtungZertifikat());
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(mailprogrammHostname_)) {
			com.google.protobuf.GeneratedMessage.writeString(output, 23, mailprogrammHostname_);
		}
		// Fields this class does not know, kept from parsing or merging, are appended last so they
		// survive a round trip.
		getUnknownFields().writeTo(output);
	}

	/**
	 * Must add up exactly the bytes writeTo emits for the same state, because the result is
	 * memoized and used for buffer sizes and length prefixes; a field added to one of the two
	 * methods has to be added to the other.
	 */
	private int computeSerializedSize_0() {
		int size = 0;
		if (id_ != 0L) {
			// Tag plus varint: for id 300 this is one tag byte (value 8) and two varint bytes, 3
			// in total; a negative id always needs ten varint bytes, 11 in total.
			size += CodedOutputStream.computeInt64Size(1, id_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(name_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(2, name_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(mode_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(3, mode_);
		}
		if (active_) {
			size += CodedOutputStream.computeBoolSize(4, active_);
		}
		for (int i = 0; i < mailboxes_.size(); i++) {
			// The NoTag size already contains the element's length prefix plus its body; the tag
			// bytes are added separately after the loop.
			size += CodedOutputStream.computeMessageSizeNoTag(mailboxes_.get(i));
		}
		// one tag byte per element
		size += 1 * mailboxes_.size();
		for (int i = 0; i < aliases_.size(); i++) {
			size += CodedOutputStream.computeMessageSizeNoTag(aliases_.get(i));
		}
		// Field 6 with wire type 2 gives tag 50, which fits in one varint byte, as does every tag
		// up to field 15.
		size += 1 * aliases_.size();
		for (int i = 0; i < smtpUsers_.size(); i++) {
			size += CodedOutputStream.computeMessageSizeNoTag(smtpUsers_.get(i));
		}
		size += 1 * smtpUsers_.size();
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(catchAllTarget_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(8, catchAllTarget_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(dkimSelector_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(9, dkimSelector_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(dkimPrivateKey_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(10, dkimPrivateKey_);
		}
		if (subscriptionId_ != 0L) {
			size += CodedOutputStream.computeInt64Size(11, subscriptionId_);
		}
		if (rateLimitPerHour_ != 0) {
			size += CodedOutputStream.computeInt32Size(12, rateLimitPerHour_);
		}
		if (spamImPosteingang_ != false) {
			size += CodedOutputStream.computeBoolSize(13, spamImPosteingang_);
		}
		{
			int dataSize = 0;
			for (int i = 0; i < spamNie_.size(); i++) {
				dataSize += computeStringSizeNoTag(spamNie_.getRaw(i));
			}
			size += dataSize;
			// Field 14's tag is 114, still below 128, so one tag byte per element is exact; with
			// three elements of 4, 0 and 10 bytes the block adds 1+4, 1+0 and 1+10, giving 17.
			size += 1 * getSpamNieList().size();
		}
		{
			int dataSize = 0;
			for (int i = 0; i < spamImmer_.size(); i++) {
				dataSize += computeStringSizeNoTag(spamImmer_.getRaw(i));
			}
			size += dataSize;
			size += 1 * getSpamImmerList().size();
		}
		if (archivId_ != 0L) {
			// Field 16 and up have tags of 128 or more and need two varint bytes; computeInt64Size
			// includes that in its result.
			size += CodedOutputStream.computeInt64Size(16, archivId_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(archivUmfang_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(17, archivUmfang_);
		}
		if (archivSpam_ != false) {
			size += CodedOutputStream.computeBoolSize(18, archivSpam_);
		}
		if (nachrichtMaxBytes_ != 0L) {
			size += CodedOutputStream.computeInt64Size(19, nachrichtMaxBytes_);
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(webmailHostname_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(20, webmailHostname_);
		}
		if (((bitField0_ & 0x00000001) != 0)) {
			// Unlike the list loops, computeMessageSize counts the tag, the length prefix and the
			// body together.
			size += CodedOutputStream.computeMessageSize(21, getWebmailZertifikat());
		}
		if (((bitField0_ & 0x00000002) != 0)) {
			size += CodedOutputStream.computeMessageSize(22, getSelbsteinrichtungZertifikat());
		}
		if (!com.google.protobuf.GeneratedMessage.isStringEmpty(mailprogrammHostname_)) {
			size += com.google.protobuf.GeneratedMessage.computeStringSize(23, mailprogrammHostname_);
		}
		return size;
	}

	@Override
	public int getSerializedSize() {
		// memoizedSize of -1 means not yet computed; keeping the first result is correct because
		// the message's fields do not change after construction.
		int size = memoizedSize;
		if (size != -1)
			return size;

		size = 0;
		size += computeSerializedSize_0();
		// The unknown fields' size is added on top so that the total matches what writeTo emits,
		// including the unknown fields it appends last.
		size += getUnknownFields().getSerializedSize();
		memoizedSize = size;
		return size;
	}

	@Override
	public boolean equals(final Object obj) {
		// Identity shortcut; another message type falls through to the superclass's comparison,
		// which takes the descriptor-based route.
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof com.galrono.kastra.grpc.v1.MailDomain other)) {
			return super.equals(obj);
		}

		// Compares field by field in field-number order and returns false at the first difference;
		// string fields are compared as decoded Strings, so a ByteString-held and a String-held
		// copy of the same text are equal.
		if (getId() != other.getId())
			return false;
		if (!getName().equals(other.getName()))
			return false;
		if (!getMode().equals(other.getMode()))
			return false;
		if (getActive() != other.getActive())
			return false;
		// List equality is element-wise and ordered, so the same mailboxes in a different order
		// make the messages unequal.
		if (!getMailboxesList().equals(other.getMailboxesList()))
			return false;
		if (!getAliasesList().equals(other.getAliasesList()))
			return false;
		if (!getSmtpUsersList().equals(other.getSmtpUsersList()))
			return false;
		if (!getCatchAllTarget().equals(other.getCatchAllTarget()))
			return false;
		if (!getDkimSelector().equals(other.getDkimSelector()))
			return false;
		if (!getDkimPrivateKey().equals(other.getDkimPrivateKey()))
			return false;
		if (getSubscriptionId() != other.getSubscriptionId())
			return false;
		if (getRateLimitPerHour() != other.getRateLimitPerHour())
			return false;
		if (getSpamImPosteingang() != other.getSpamImPosteingang())
			return false;
		if (!getSpamNieList().equals(other.getSpamNieList()))
			return false;
		if (!getSpamImmerList().equals(other.getSpamImmerList()))
			return false;
		if (getArchivId() != other.getArchivId())
			return false;
		if (!getArchivUmfang().equals(other.getArchivUmfang()))
			return false;
		if (getArchivSpam() != other.getArchivSpam())
			return false;
		if (getNachrichtMaxBytes() != other.getNachrichtMaxBytes())
			return false;
		if (!getWebmailHostname().equals(other.getWebmailHostname()))
			return false;
		// Presence is compared before value, so a certificate that is unset and one set to an
		// empty Certificate make the messages unequal, even though both getters return the same
		// default.
		if (hasWebmailZertifikat() != other.hasWebmailZertifikat())
			return false;
		if (hasWebmailZertifikat()) {
			if (!getWebmailZertifikat().equals(other.getWebmailZertifikat()))
				return false;
		}
		if (hasSelbsteinrichtungZertifikat() != other.hasSelbsteinrichtungZertifikat())
			return false;
		if (hasSelbsteinrichtungZertifikat()) {
			if (!getSelbsteinrichtungZertifikat().equals(other.getSelbsteinrichtungZertifikat()))
				return false;
		}
		if (!getMailprogrammHostname().equals(other.getMailprogrammHostname()))
			return false;
		// Unknown fields count too, so two messages that differ only in fields this class cannot
		// read are unequal.
		if (!getUnknownFields().equals(other.getUnknownFields()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Zero means not yet computed; a real hash of exactly zero would simply be recomputed on
		// each call, which changes nothing but speed.
		if (memoizedHashCode != 0) {
			return memoizedHashCode;
		}
		// Starts at 41 and mixes in the descriptor (41 times 19 is 779 before its hash is added),
		// then for each field adds 37 times hash plus the field number and 53 times hash plus the
		// value's hash.
		int hash = 41;
		hash = (19 * hash) + getDescriptor().hashCode();
		hash = (37 * hash) + ID_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashLong(getId());
		hash = (37 * hash) + NAME_FIELD_NUMBER;
		hash = (53 * hash) + getName().hashCode();
		hash = (37 * hash) + MODE_FIELD_NUMBER;
		hash = (53 * hash) + getMode().hashCode();
		hash = (37 * hash) + ACTIVE_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashBoolean(getActive());
		// Lists and optional certificates contribute only when non-empty or present, while scalars
		// and strings always contribute; equal messages under equals still always get equal
		// hashes.
		if (getMailboxesCount() > 0) {
			hash = (37 * hash) + MAILBOXES_FIELD_NUMBER;
			hash = (53 * hash) + getMailboxesList().hashCode();
		}
		if (getAliasesCount() > 0) {
			hash = (37 * hash) + ALIASES_FIELD_NUMBER;
			hash = (53 * hash) + getAliasesList().hashCode();
		}
		if (getSmtpUsersCount() > 0) {
			hash = (37 * hash) + SMTP_USERS_FIELD_NUMBER;
			hash = (53 * hash) + getSmtpUsersList().hashCode();
		}
		hash = (37 * hash) + CATCH_ALL_TARGET_FIELD_NUMBER;
		hash = (53 * hash) + getCatchAllTarget().hashCode();
		hash = (37 * hash) + DKIM_SELECTOR_FIELD_NUMBER;
		hash = (53 * hash) + getDkimSelector().hashCode();
		hash = (37 * hash) + DKIM_PRIVATE_KEY_FIELD_NUMBER;
		hash = (53 * hash) + getDkimPrivateKey().hashCode();
		hash = (37 * hash) + SUBSCRIPTION_ID_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashLong(getSubscriptionId());
		hash = (37 * hash) + RATE_LIMIT_PER_HOUR_FIELD_NUMBER;
		hash = (53 * hash) + getRateLimitPerHour();
		hash = (37 * hash) + SPAM_IM_POSTEINGANG_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashBoolean(getSpamImPosteingang());
		if (getSpamNieCount() > 0) {
			hash = (37 * hash) + SPAM_NIE_FIELD_NUMBER;
			hash = (53 * hash) + getSpamNieList().hashCode();
		}
		if (getSpamImmerCount() > 0) {
			hash = (37 * hash) + SPAM_IMMER_FIELD_NUMBER;
			hash = (53 * hash) + getSpamImmerList().hashCode();
		}
		hash = (37 * hash) + ARCHIV_ID_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashLong(getArchivId());
		hash = (37 * hash) + ARCHIV_UMFANG_FIELD_NUMBER;
		hash = (53 * hash) + getArchivUmfang().hashCode();
		hash = (37 * hash) + ARCHIV_SPAM_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashBoolean(getArchivSpam());
		hash = (37 * hash) + NACHRICHT_MAX_BYTES_FIELD_NUMBER;
		hash = (53 * hash) + Internal.hashLong(getNachrichtMaxBytes());
		hash = (37 * hash) + WEBMAIL_HOSTNAME_FIELD_NUMBER;
		hash = (53 * hash) + getWebmailHostname().hashCode();
		if (hasWebmailZertifikat()) {
			hash = (37 * hash) + WEBMAIL_ZERTIFIKAT_FIELD_NUMBER;
			hash = (53 * hash) + getWebmailZertifikat().hashCode();
		}
		if (hasSelbsteinrichtungZertifikat()) {
			hash = (37 * hash) + SELBSTEINRICHTUNG_ZERTIFIKAT_FIELD_NUMBER;
			hash = (53 * hash) + getSelbsteinrichtungZertifikat().hashCode();
		}
		hash = (37 * hash) + MAILPROGRAMM_HOSTNAME_FIELD_NUMBER;
		hash = (53 * hash) + getMailprogrammHostname().hashCode();
		// Unknown fields are folded in last, matching their part in equals.
		hash = (29 * hash) + getUnknownFields().hashCode();
		memoizedHashCode = hash;
		return hash;
	}

	/**
	 * Every parseFrom and parseDelimitedFrom overload delegates to the shared PARSER; the
	 * byte-based forms report malformed input as InvalidProtocolBufferException.
	 */
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(ByteBuffer data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(ByteString data)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(byte[] data) throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return PARSER.parseFrom(data, extensionRegistry);
	}
	/**
	 * The stream forms go through parseWithIOException, which lets an IOException from the stream
	 * itself reach the caller as an IOException rather than wrapped.
	 */
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(InputStream input) throws IOException {
		return GeneratedMessage.parseWithIOException(PARSER, input);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
	}

	/**
	 * Reads a varint length prefix and then exactly that many bytes; at a clean end of stream
	 * before any prefix it returns null instead of throwing.
	 */
	public static com.galrono.kastra.grpc.v1.MailDomain parseDelimitedFrom(InputStream input) throws IOException {
		return GeneratedMessage.parseDelimitedWithIOException(PARSER, input);
	}

	public static com.galrono.kastra.grpc.v1.MailDomain parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessage.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(CodedInputStream input) throws IOException {
		return GeneratedMessage.parseWithIOException(PARSER, input);
	}
	public static com.galrono.kastra.grpc.v1.MailDomain parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws IOException {
		return GeneratedMessage.parseWithIOException(PARSER, input, extensionRegistry);
	}

	@Override
	public Builder newBuilderForType() {
		// Returns a fresh, empty Builder that is not linked to any parent.
		return newBuilder();
	}
	public static Builder newBuilder() {
		// Calling toBuilder on the default instance takes the shortcut in toBuilder and yields a
		// plain new Builder with nothing to merge.
		return DEFAULT_INSTANCE.toBuilder();
	}
	public static Builder newBuilder(com.galrono.kastra.grpc.v1.MailDomain prototype) {
		// Starts empty and merges the prototype, which copies every non-default field and the
		// prototype's unknown fields.
		return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
	}
	@Override
	public Builder toBuilder() {
		// For any other instance the new builder merges this message, so repeated fields are
		// shared rather than copied until the builder first modifies them.
		return this == DEFAULT_INSTANCE ? new Builder() : new Builder().mergeFrom(this);
	}

	@Override
	protected Builder newBuilderForType(BuilderParent parent) {
		Builder builder = new Builder(parent);
		return builder;
	}
	/**
	 * Protobuf type {@code kastra.v1.MailDomain}
	 */
	public static final class Builder extends GeneratedMessage.Builder<Builder>
			implements
			    // @@protoc_insertion_point(builder_implements:kastra.v1.MailDomain)
			    com.galrono.kastra.grpc.v1.MailDomainOrBuilder {
		public static final Descriptors.Descriptor getDescriptor() {
			return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_MailDomain_descriptor;
		}

		@Override
		protected FieldAccessorTable internalGetFieldAccessorTable() {
			return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_MailDomain_fieldAccessorTable
					.ensureFieldAccessorsInitialized(com.galrono.kastra.grpc.v1.MailDomain.class,
							com.galrono.kastra.grpc.v1.MailDomain.Builder.class);
		}

		// Construct using com.galrono.kastra.grpc.v1.MailDomain.newBuilder()
		private Builder() {
			// Builds the nested field builders eagerly only when the library-wide
			// alwaysUseFieldBuilders flag is on; otherwise they are created lazily on first use.
			maybeForceBuilderInitialization();
		}

		private Builder(BuilderParent parent) {
			super(parent);
			maybeForceBuilderInitialization();
		}
		private void maybeForceBuilderInitialization() {
			// Touching each internalGet...FieldBuilder method creates that builder and moves the
			// current field value into it.
			if (com.galrono.kastra.grpc.v1.MailDomain.alwaysUseFieldBuilders) {
				internalGetMailboxesFieldBuilder();
				internalGetAliasesFieldBuilder();
				internalGetSmtpUsersFieldBuilder();
				internalGetWebmailZertifikatFieldBuilder();
				internalGetSelbsteinrichtungZertifikatFieldBuilder();
			}
		}
		@Override
		public Builder clear() {
			// Resets every field to its default; a repeated field builder that exists is kept but
			// emptied, with the plain list set to null because the builder owns the contents.
			super.clear();
			bitField0_ = 0;
			id_ = 0L;
			name_ = "";
			mode_ = "";
			active_ = false;
			// The two list modes are exclusive: either mailboxes_ is used and mailboxesBuilder_ is
			// null, or the reverse, and each list method checks which mode is active.
			if (mailboxesBuilder_ == null) {
				mailboxes_ = java.util.Collections.emptyList();
			} else {
				mailboxes_ = null;
				mailboxesBuilder_.clear();
			}
			bitField0_ = (bitField0_ & ~0x00000010);
			if (aliasesBuilder_ == null) {
				aliases_ = java.util.Collections.emptyList();
			} else {
				aliases_ = null;
				aliasesBuilder_.clear();
			}
			bitField0_ = (bitField0_ & ~0x00000020);
			if (smtpUsersBuilder_ == null) {
				smtpUsers_ = java.util.Collections.emptyList();
			} else {
				smtpUsers_ = null;
				smtpUsersBuilder_.clear();
			}
			bitField0_ = (bitField0_ & ~0x00000040);
			catchAllTarget_ = "";
			dkimSelector_ = "";
			dkimPrivateKey_ = "";
			subscriptionId_ = 0L;
			rateLimitPerHour_ = 0;
			spamImPosteingang_ = false;
			spamNie_ = com.google.protobuf.LazyStringArrayList.emptyList();
			spamImmer_ = com.google.protobuf.LazyStringArrayList.emptyList();
			archivId_ = 0L;
			archivUmfang_ = "";
			archivSpam_ = false;
			nachrichtMaxBytes_ = 0L;
			webmailHostname_ = "";
			// Certificate builders are disposed and dropped rather than cleared, so the next
			// access starts again in plain-field mode.
			webmailZertifikat_ = null;
			if (webmailZertifikatBuilder_ != null) {
				webmailZertifikatBuilder_.dispose();
				webmailZertifikatBuilder_ = null;
			}
			selbsteinrichtungZertifikat_ = null;
			if (selbsteinrichtungZertifikatBuilder_ != null) {
				selbsteinrichtungZertifikatBuilder_.dispose();
				selbsteinrichtungZertifikatBuilder_ = null;
			}
			mailprogrammHostname_ = "";
			return this;
		}

		@Override
		public Descriptors.Descriptor getDescriptorForType() {
			return com.galrono.kastra.grpc.v1.State.internal_static_kastra_v1_MailDomain_descriptor;
		}

		@Override
		public com.galrono.kastra.grpc.v1.MailDomain getDefaultInstanceForType() {
			return com.galrono.kastra.grpc.v1.MailDomain.getDefaultInstance();
		}

		@Override
		public com.galrono.kastra.grpc.v1.MailDomain build() {
			// Wraps buildPartial with the isInitialized check; since isInitialized always returns
			// true for this type, build never throws here.
			com.galrono.kastra.grpc.v1.MailDomain result = buildPartial();
			if (!result.isInitialized()) {
				throw newUninitializedMessageException(result);
			}
			return result;
		}

		@Override
		public com.galrono.kastra.grpc.v1.MailDomain buildPartial() {
			// Order matters: the lists are moved first, and the remaining fields are copied only
			// if at least one builder bit is set, since a builder with no bits set has nothing
			// else to copy.
			com.galrono.kastra.grpc.v1.MailDomain result = new com.galrono.kastra.grpc.v1.MailDomain(this);
			buildPartialRepeatedFields(result);
			if (bitField0_ != 0) {
				buildPartial0(result);
			}
			// Tells the base builder a message was built, so a parent builder can treat this one
			// as clean until it changes again.
			onBuilt();
			return result;
		}

		/**
		 * When the builder owns a mutable list (bit set), the list is wrapped unmodifiable, handed
		 * to the message and the bit is cleared; the next builder edit then copies first. Example:
		 * add two mailboxes, build, add a third, and the built message still holds two.
		 */
		private void buildPartialRepeatedFields(com.galrono.kastra.grpc.v1.MailDomain result) {
			if (mailboxesBuilder_ == null) {
				if (((bitField0_ & 0x00000010) != 0)) {
					mailboxes_ = java.util.Collections.unmodifiableList(mailboxes_);
					bitField0_ = (bitField0_ & ~0x00000010);
				}
				result.mailboxes_ = mailboxes_;
			} else {
				// In field-builder mode the RepeatedFieldBuilder assembles the immutable message
				// list itself.
				result.mailboxes_ = mailboxesBuilder_.build();
			}
			if (aliasesBuilder_ == null) {
				if (((bitField0_ & 0x00000020) != 0)) {
					aliases_ = java.util.Collections.unmodifiableList(aliases_);
					bitField0_ = (bitField0_ & ~0x00000020);
				}
				result.aliases_ = aliases_;
			} else {
				result.aliases_ = aliasesBuilder_.build();
			}
			if (smtpUsersBuilder_ == null) {
				if (((bitField0_ & 0x00000040) != 0)) {
					smtpUsers_ = java.util.Collections.unmodifiableList(smtpUsers_);
					bitField0_ = (bitField0_ & ~0x00000040);
				}
				result.smtpUsers_ = smtpUsers_;
			} else {
				result.smtpUsers_ = smtpUsersBuilder_.build();
			}
		}

		/**
		 * Copies each field whose builder bit is set; unset fields keep the constructor defaults,
		 * which are the same values, so copying is skipped only to save work.
		 */
		private void buildPartial0(com.galrono.kastra.grpc.v1.MailDomain result) {
			int from_bitField0_ = bitField0_;
			if (((from_bitField0_ & 0x00000001) != 0)) {
				result.id_ = id_;
			}
			if (((from_bitField0_ & 0x00000002) != 0)) {
				result.name_ = name_;
			}
			if (((from_bitField0_ & 0x00000004) != 0)) {
				result.mode_ = mode_;
			}
			if (((from_bitField0_ & 0x00000008) != 0)) {
				result.active_ = active_;
			}
			if (((from_bitField0_ & 0x00000080) != 0)) {
				result.catchAllTarget_ = catchAllTarget_;
			}
			if (((from_bitField0_ & 0x00000100) != 0)) {
				result.dkimSelector_ = dkimSelector_;
			}
			if (((from_bitField0_ & 0x00000200) != 0)) {
				result.dkimPrivateKey_ = dkimPrivateKey_;
			}
			if (((from_bitField0_ & 0x00000400) != 0)) {
				result.subscriptionId_ = subscriptionId_;
			}
			if (((from_bitField0_ & 0x00000800) != 0)) {
				result.rateLimitPerHour_ = rateLimitPerHour_;
			}
			if (((from_bitField0_ & 0x00001000) != 0)) {
				result.spamImPosteingang_ = spamImPosteingang_;
			}
			if (((from_bitField0_ & 0x00002000) != 0)) {
				// Freezes the builder's list before sharing it; a later edit in the builder finds
				// it unmodifiable and copies, so the message keeps its own contents.
				spamNie_.makeImmutable();
				result.spamNie_ = spamNie_;
			}
			if (((from_bitField0_ & 0x00004000) != 0)) {
				spamImmer_.makeImmutable();
				result.spamImmer_ = spamImmer_;
			}
			if (((from_bitField0_ & 0x00008000) != 0)) {
				result.archivId_ = archivId_;
			}
			if (((from_bitField0_ & 0x00010000) != 0)) {
				result.archivUmfang_ = archivUmfang_;
			}
			if (((from_bitField0_ & 0x00020000) != 0)) {
				result.archivSpam_ = archivSpam_;
			}
			if (((from_bitField0_ & 0x00040000) != 0)) {
				result.nachrichtMaxBytes_ = nachrichtMaxBytes_;
			}
			if (((from_bitField0_ & 0x00080000) != 0)) {
				result.webmailHostname_ = webmailHostname_;
			}
			// Translates builder bits 0x100000 and 0x200000 into message presence bits 0x1 and
			// 0x2, the only presence bits the message keeps.
			int to_bitField0_ = 0;
			if (((from_bitField0_ & 0x00100000) != 0)) {
				// In builder mode the nested SingleFieldBuilder produces the certificate;
				// otherwise the plain field is handed over as it is.
				result.webmailZertifikat_ = webmailZertifikatBuilder_ == null ? webmailZertifikat_ : webmailZertifikatBuilder_.build();
				to_bitField0_ |= 0x00000001;
			}
			if (((from_bitField0_ & 0x00200000) != 0)) {
				result.selbsteinrichtungZertifikat_ = selbsteinrichtungZertifikatBuilder_ == null ? selbsteinrichtungZertifikat_
						: selbsteinrichtungZertifikatBuilder_.build();
				to_bitField0_ |= 0x00000002;
			}
			if (((from_bitField0_ & 0x00400000) != 0)) {
				result.mailprogrammHostname_ = mailprogrammHostname_;
			}
			// OR keeps any bits already in result, which starts at zero from the constructor.
			result.bitField0_ |= to_bitField0_;
		}

		@Override
		public Builder mergeFrom(Message other) {
			// A MailDomain takes the typed fast path below; any other message type is merged
			// reflectively by the superclass, field by field through the descriptor.
			if (other instanceof com.galrono.kastra.grpc.v1.MailDomain) {
				return mergeFrom((com.galrono.kastra.grpc.v1.MailDomain) other);
			} else {
				super.mergeFrom(other);
				return this;
			}
		}

		public Builder mergeFrom(com.galrono.kastra.grpc.v1.MailDomain other) {
			// Merging the default instance cannot change anything, so it returns at once.
			if (other == com.galrono.kastra.grpc.v1.MailDomain.getDefaultInstance())
				return this;
			// Proto3 merge rules: a scalar or string is taken from other only when it is
			// non-default, so merging can never reset a field to zero, false or empty.
			if (other.getId() != 0L) {
				setId(other.getId());
			}
			if (!other.getName().isEmpty()) {
				// Copies other's stored form directly; the earlier getName call has already left
				// it decoded as a String there.
				name_ = other.name_;
				bitField0_ |= 0x00000002;
				onChanged();
			}
			if (!other.getMode().isEmpty()) {
				mode_ = other.mode_;
				bitField0_ |= 0x00000004;
				onChanged();
			}
			if (other.getActive() != false) {
				setActive(other.getActive());
			}
			if (mailboxesBuilder_ == null) {
				// If this builder's list is empty it simply shares other's immutable list and
				// clears the ownership bit, so copying happens only on a later edit; otherwise it
				// takes ownership and appends.
				if (!other.mailboxes_.isEmpty()) {
					if (mailboxes_.isEmpty()) {
						mailboxes_ = other.mailboxes_;
						bitField0_ = (bitField0_ & ~0x00000010);
					} else {
						ensureMailboxesIsMutable();
						mailboxes_.addAll(other.mailboxes_);
					}
					onChanged();
				}
			} else {
				if (!other.mailboxes_.isEmpty()) {
					// An empty field builder is disposed and replaced by other's list, then
					// recreated only under alwaysUseFieldBuilders; a non-empty one appends other's
					// messages after its own.
					if (mailboxesBuilder_.isEmpty()) {
						mailboxesBuilder_.dispose();
						mailboxesBuilder_ = null;
						mailboxes_ = other.mailboxes_;
						bitField0_ = (bitField0_ & ~0x00000010);
						mailboxesBuilder_ = com.galrono.kastra.grpc.v1.MailDomain.alwaysUseFieldBuilders
								? internalGetMailboxesFieldBuilder()
								: null;
					} else {
						mailboxesBuilder_.addAllMessages(other.mailboxes_);
					}
				}
			}
			if (aliasesBuilder_ == null) {
				if (!other.aliases_.isEmpty()) {
					if (aliases_.isEmpty()) {
						aliases_ = other.aliases_;
						bitField0_ = (bitField0_ & ~0x00000020);
					} else {
						ensureAliasesIsMutable();
						aliases_.addAll(other.aliases_);
					}
					onChanged();
				}
			} else {
				if (!other.aliases_.isEmpty()) {
					if (aliasesBuilder_.isEmpty()) {
						aliasesBuilder_.dispose();
						aliasesBuilder_ = null;
						aliases_ = other.aliases_;
						bitField0_ = (bitField0_ & ~0x00000020);
						aliasesBuilder_ = com.galrono.kastra.grpc.v1.MailDomain.alwaysUseFieldBuilders
								? internalGetAliasesFieldBuilder()
								: null;
					} else {
						aliasesBuilder_.addAllMessages(other.aliases_);
					}
				}
			}
			if (smtpUsersBuilder_ == null) {
				if (!other.smtpUsers_.isEmpty()) {
					if (smtpUsers_.isEmpty()) {
						smtpUsers_ = other.smtpUsers_;
						bitField0_ = (bitField0_ & ~0x00000040);
					} else {
						ensureSmtpUsersIsMutable();
						smtpUsers_.addAll(other.smtpUsers_);
					}
					onChanged();
				}
			} else {
				if (!other.smtpUsers_.isEmpty()) {
					if (smtpUsersBuilder_.isEmpty()) {
						smtpUsersBuilder_.dispose();
						smtpUsersBuilder_ = null;
						smtpUsers_ = other.smtpUsers_;
						bitField0_ = (bitField0_ & ~0x00000040);
						smtpUsersBuilder_ = com.galrono.kastra.grpc.v1.MailDomain.alwaysUseFieldBuilders
								? internalGetSmtpUsersFieldBuilder()
								: null;
					} else {
						smtpUsersBuilder_.addAllMessages(other.smtpUsers_);
					}
				}
			}
			if (!other.getCatchAllTarget().isEmpty()) {
				catchAllTarget_ = other.catchAllTarget_;
				bitField0_ |= 0x00000080;
				onChanged();
			}
			if (!other.getDkimSelector().isEmpty()) {
				dkimSelector_ = other.dkimSelector_;
				bitField0_ |= 0x00000100;
				onChanged();
			}
			if (!other.getDkimPrivateKey().isEmpty()) {
				dkimPrivateKey_ = other.dkimPrivateKey_;
				bitField0_ |= 0x00000200;
				onChanged();
			}
			if (other.getSubscriptionId() != 0L) {
				setSubscriptionId(other.getSubscriptionId());
			}
			if (other.getRateLimitPerHour() != 0) {
				setRateLimitPerHour(other.getRateLimitPerHour());
			}
			if (other.getSpamImPosteingang() != false) {
				setSpamImPosteingang(other.getSpamImPosteingang());
			}
			// Appends other's entries; when this list is empty it adopts other's list as is, and
			// the ensure... method copies it before any later change because the adopted list is
			// not modifiable.
			if (!other.spamNie_.isEmpty()) {
				if (spamNie_.isEmpty()) {
					spamNie_ = other.spamNie_;
					// For the string lists the bit means only "copy into the message"; whether the
					// list may be changed is read from the list itself.
					bitField0_ |= 0x00002000;
				} else {
					ensureSpamNieIsMutable();
					spamNie_.addAll(other.spamNie_);
				}
				onChanged();
			}
			if (!other.spamImmer_.isEmpty()) {
				if (spamImmer_.isEmpty()) {
					spamImmer_ = other.spamImmer_;
					bitField0_ |= 0x00004000;
				} else {
					ensureSpamImmerIsMutable();
					spamImmer_.addAll(other.spamImmer_);
				}
				onChanged();
			}
			if (other.getArchivId() != 0L) {
				setArchivId(other.getArchivId());
			}
			if (!other.getArchivUmfang().isEmpty()) {
				archivUmfang_ = other.archivUmfang_;
				bitField0_ |= 0x00010000;
				onChanged();
			}
			if (other.getArchivSpam() != false) {
				setArchivSpam(other.getArchivSpam());
			}
			if (other.getNachrichtMaxBytes() != 0L) {
				setNachrichtMaxBytes(other.getNachrichtMaxBytes());
			}
			if (!other.getWebmailHostname().isEmpty()) {
				webmailHostname_ = other.webmailHostname_;
				bitField0_ |= 0x00080000;
				onChanged();
			}
			// Certificates are merged field by field through mergeWebmailZertifikat rather than
			// replaced, and only when other has one present.
			if (other.hasWebmailZertifikat()) {
				mergeWebmailZertifikat(other.getWebmailZertifikat());
			}
			if (other.hasSelbsteinrichtungZertifikat()) {
				mergeSelbsteinrichtungZertifikat(other.getSelbsteinrichtungZertifikat());
			}
			if (!other.getMailprogrammHostname().isEmpty()) {
				mailprogrammHostname_ = other.mailprogrammHostname_;
				bitField0_ |= 0x00400000;
				onChanged();
			}
			// Unknown fields from other are merged as well, keeping data this class cannot
			// interpret.
			this.mergeUnknownFields(other.getUnknownFields());
			onChanged();
			return this;
		}

		@Override
		public final boolean isInitialized() {
			// The builder has no required fields to check, so it always reports true.
			return true;
		}

		@Override
		public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws IOException {
			// An explicit registry is required; callers without extensions pass the empty
			// registry, not null.
			if (extensionRegistry == null) {
				throw new NullPointerException();
			}
			try {
				boolean done = false;
				while (!done) {
					// readTag returns 0 at the end of input; any other tag is field number shifted
					// left by three, ORed with the wire type, so 8 is field 1 as a varint and 18
					// is field 2 length-delimited.
					int tag = input.readTag();
					switch (tag) {
						case 0 :
							done = true;
							break;
						case 8 : {
							// A scalar that occurs more than once in the input ends up with the
							// last value read, as the protobuf format requires.
							id_ = input.readInt64();
							bitField0_ |= 0x00000001;
							break;
						} // case 8
						case 18 : {
							name_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00000002;
							break;
						} // case 18
						case 26 : {
							mode_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00000004;
							break;
						} // case 26
						case 32 : {
							active_ = input.readBool();
							bitField0_ |= 0x00000008;
							break;
						} // case 32
						// 42 is field 5 with wire type 2; every occurrence appends one parsed
						// Mailbox to the list, in the order read.
						case 42 : {
							Mailbox m = input.readMessage(Mailbox.parser(), extensionRegistry);
							if (mailboxesBuilder_ == null) {
								ensureMailboxesIsMutable();
								mailboxes_.add(m);
							} else {
								mailboxesBuilder_.addMessage(m);
							}
							break;
						} // case 42
						case 50 : {
							MailAlias m = input.readMessage(MailAlias.parser(), extensionRegistry);
							if (aliasesBuilder_ == null) {
								ensureAliasesIsMutable();
								aliases_.add(m);
							} else {
								aliasesBuilder_.addMessage(m);
							}
							break;
						} // case 50
						case 58 : {
							SmtpUser m = input.readMessage(SmtpUser.parser(), extensionRegistry);
							if (smtpUsersBuilder_ == null) {
								ensureSmtpUsersIsMutable();
								smtpUsers_.add(m);
							} else {
								smtpUsersBuilder_.addMessage(m);
							}
							break;
						} // case 58
						case 66 : {
							catchAllTarget_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00000080;
							break;
						} // case 66
						case 74 : {
							dkimSelector_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00000100;
							break;
						} // case 74
						case 82 : {
							dkimPrivateKey_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00000200;
							break;
						} // case 82
						case 88 : {
							subscriptionId_ = input.readInt64();
							bitField0_ |= 0x00000400;
							break;
						} // case 88
						case 96 : {
							rateLimitPerHour_ = input.readInt32();
							bitField0_ |= 0x00000800;
							break;
						} // case 96
						case 104 : {
							spamImPosteingang_ = input.readBool();
							bitField0_ |= 0x00001000;
							break;
						} // case 104
						// 114 is field 14 length-delimited; the string is checked for valid UTF-8
						// before being appended, and invalid bytes throw
						// InvalidProtocolBufferException.
						case 114 : {
							ensureSpamNieIsMutable();
							spamNie_.add(input.readStringRequireUtf8());
							break;
						} // case 114
						case 122 : {
							ensureSpamImmerIsMutable();
							spamImmer_.add(input.readStringRequireUtf8());
							break;
						} // case 122
						// Field 16 and up have two-byte tags: 128 is field 16 as a varint.
						case 128 : {
							archivId_ = input.readInt64();
							bitField0_ |= 0x00008000;
							break;
						} // case 128
						case 138 : {
							archivUmfang_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00010000;
							break;
						} // case 138
						case 144 : {
							archivSpam_ = input.readBool();
							bitField0_ |= 0x00020000;
							break;
						} // case 144
						case 152 : {
							nachrichtMaxBytes_ = input.readInt64();
							bitField0_ |= 0x00040000;
							break;
						} // case 152
						case 162 : {
							webmailHostname_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00080000;
							break;
						} // case 162
						// 170 is field 21; reading into the nested builder merges repeated
						// occurrences into one Certificate instead of keeping only the last.
						case 170 : {
							input.readMessage(internalGetWebmailZertifikatFieldBuilder().getBuilder(), extensionRegistry);
							bitField0_ |= 0x00100000;
							break;
						} // case 170
						case 178 : {
							input.readMessage(internalGetSelbsteinrichtungZertifikatFieldBuilder().getBuilder(),
									extensionRegistry);
							bitField0_ |= 0x00200000;
							break;
						} // case 178
						case 186 : {
							mailprogrammHostname_ = input.readStringRequireUtf8();
							bitField0_ |= 0x00400000;
							break;
						} // case 186
						default : {
							// Unknown tags are kept as unknown fields; a false result means an
							// end-group tag was read, which ends this message.
							if (!super.parseUnknownField(input, extensionRegistry, tag)) {
								done = true; // was an endgroup tag
							}
							break;
						} // default:
					} // switch (tag)
				} // while (!done)
			} catch (InvalidProtocolBufferException e) {
				// Unwraps an IOException that a nested read wrapped, so the caller sees the
				// original I/O failure.
				throw e.unwrapIOException();
			} finally {
				// Runs even when parsing fails, so the builder reports a change for the partially
				// merged state that PARSER then turns into an unfinished message.
				onChanged();
			} // finally
			return this;
		}
		/**
		 * One bit per field in field-number order, from 0x1 for id to 0x400000 for
		 * mailprogramm_hostname; for the three message lists, bits 0x10, 0x20 and 0x40 mean
		 * instead that the builder owns a private mutable list.
		 */
		private int bitField0_;

		private long id_;
		/**
		 * <pre>
		 * Domain-ID.
		 * </pre>
		 *
		 * <code>int64 id = 1;</code>
		 *
		 * @return The id.
		 */
		@Override
		public long getId() {
			return id_;
		}
		/**
		 * <pre>
		 * Domain-ID.
		 * </pre>
		 *
		 * <code>int64 id = 1;</code>
		 *
		 * @param value The id to set.
		 * @return This builder for chaining.
		 */
		public Builder setId(long value) {

			// The bit is set even for 0, so buildPartial0 copies the value; since 0 is also the
			// default, the result matches an unset field.
			id_ = value;
			bitField0_ |= 0x00000001;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Domain-ID.
		 * </pre>
		 *
		 * <code>int64 id = 1;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearId() {
			// Clearing removes the bit and restores the default, which is also what the message
			// would hold without it.
			bitField0_ = (bitField0_ & ~0x00000001);
			id_ = 0L;
			onChanged();
			return this;
		}

		/**
		 * Unlike the message field this one is not volatile; a builder is meant to be used by one
		 * thread at a time.
		 */
		private Object name_ = "";
		/**
		 * <pre>
		 * Domain-Name (z. B. "example.com").
		 * </pre>
		 *
		 * <code>string name = 2;</code>
		 *
		 * @return The name.
		 */
		public String getName() {
			// Same caching as the message's getName, with the branches swapped; the cached String
			// replaces the bytes inside the builder.
			Object ref = name_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				name_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 * Domain-Name (z. B. "example.com").
		 * </pre>
		 *
		 * <code>string name = 2;</code>
		 *
		 * @return The bytes for name.
		 */
		public ByteString getNameBytes() {
			Object ref = name_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				name_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 * Domain-Name (z. B. "example.com").
		 * </pre>
		 *
		 * <code>string name = 2;</code>
		 *
		 * @param value The name to set.
		 * @return This builder for chaining.
		 */
		public Builder setName(String value) {
			// Null is rejected; clearName is the way to go back to the default.
			if (value == null) {
				throw new NullPointerException();
			}
			name_ = value;
			bitField0_ |= 0x00000002;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Domain-Name (z. B. "example.com").
		 * </pre>
		 *
		 * <code>string name = 2;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearName() {
			// Resets to the default instance's value and drops the bit, so buildPartial0 leaves
			// the message field at its default.
			name_ = getDefaultInstance().getName();
			bitField0_ = (bitField0_ & ~0x00000002);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Domain-Name (z. B. "example.com").
		 * </pre>
		 *
		 * <code>string name = 2;</code>
		 *
		 * @param value The bytes for name to set.
		 * @return This builder for chaining.
		 */
		public Builder setNameBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// checkByteStringIsUtf8 throws IllegalArgumentException for bytes that are not valid
			// UTF-8, so every later decode of this field is lossless.
			checkByteStringIsUtf8(value);
			name_ = value;
			bitField0_ |= 0x00000002;
			onChanged();
			return this;
		}

		private Object mode_ = "";
		/**
		 * <pre>
		 * Mail-Modus der Domain.
		 * </pre>
		 *
		 * <code>string mode = 3;</code>
		 *
		 * @return The mode.
		 */
		public String getMode() {
			Object ref = mode_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				mode_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 * Mail-Modus der Domain.
		 * </pre>
		 *
		 * <code>string mode = 3;</code>
		 *
		 * @return The bytes for mode.
		 */
		public ByteString getModeBytes() {
			Object ref = mode_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				mode_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 * Mail-Modus der Domain.
		 * </pre>
		 *
		 * <code>string mode = 3;</code>
		 *
		 * @param value The mode to set.
		 * @return This builder for chaining.
		 */
		public Builder setMode(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// Stores the String unchanged; whether a mode value is meaningful is not checked in
			// this class.
			mode_ = value;
			bitField0_ |= 0x00000004;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Mail-Modus der Domain.
		 * </pre>
		 *
		 * <code>string mode = 3;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearMode() {
			mode_ = getDefaultInstance().getMode();
			bitField0_ = (bitField0_ & ~0x00000004);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Mail-Modus der Domain.
		 * </pre>
		 *
		 * <code>string mode = 3;</code>
		 *
		 * @param value The bytes for mode to set.
		 * @return This builder for chaining.
		 */
		public Builder setModeBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			mode_ = value;
			bitField0_ |= 0x00000004;
			onChanged();
			return this;
		}

		private boolean active_;
		/**
		 * <pre>
		 * Ob die Domain aktiv ist.
		 * </pre>
		 *
		 * <code>bool active = 4;</code>
		 *
		 * @return The active.
		 */
		@Override
		public boolean getActive() {
			return active_;
		}
		/**
		 * <pre>
		 * Ob die Domain aktiv ist.
		 * </pre>
		 *
		 * <code>bool active = 4;</code>
		 *
		 * @param value The active to set.
		 * @return This builder for chaining.
		 */
		public Builder setActive(boolean value) {

			active_ = value;
			bitField0_ |= 0x00000008;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Ob die Domain aktiv ist.
		 * </pre>
		 *
		 * <code>bool active = 4;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearActive() {
			bitField0_ = (bitField0_ & ~0x00000008);
			active_ = false;
			onChanged();
			return this;
		}

		/**
		 * Starts as the shared empty list and becomes null once mailboxesBuilder_ takes over the
		 * contents.
		 */
		private List<Mailbox> mailboxes_ = java.util.Collections.emptyList();
		/**
		 * Copy-on-write: the first edit after adopting a shared or built list copies it into a new
		 * ArrayList and sets bit 0x10, and later edits write to that copy directly.
		 */
		private void ensureMailboxesIsMutable() {
			if (!((bitField0_ & 0x00000010) != 0)) {
				mailboxes_ = new ArrayList<Mailbox>(mailboxes_);
				bitField0_ |= 0x00000010;
			}
		}

		/**
		 * Created lazily; once it exists every mailbox accessor and mutator goes through it and
		 * mailboxes_ stays null until clear or merge replaces it.
		 */
		private RepeatedFieldBuilder<Mailbox, Mailbox.Builder, MailboxOrBuilder> mailboxesBuilder_;

		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public List<Mailbox> getMailboxesList() {
			if (mailboxesBuilder_ == null) {
				// Returns a read-only view over the builder's current list; if the builder owns
				// that list, later in-place edits show through the view.
				return java.util.Collections.unmodifiableList(mailboxes_);
			} else {
				return mailboxesBuilder_.getMessageList();
			}
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public int getMailboxesCount() {
			if (mailboxesBuilder_ == null) {
				return mailboxes_.size();
			} else {
				return mailboxesBuilder_.getCount();
			}
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Mailbox getMailboxes(int index) {
			if (mailboxesBuilder_ == null) {
				return mailboxes_.get(index);
			} else {
				return mailboxesBuilder_.getMessage(index);
			}
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder setMailboxes(int index, Mailbox value) {
			if (mailboxesBuilder_ == null) {
				if (value == null) {
					// In plain-list mode null values are rejected here before the list is touched.
					throw new NullPointerException();
				}
				ensureMailboxesIsMutable();
				mailboxes_.set(index, value);
				onChanged();
			} else {
				mailboxesBuilder_.setMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder setMailboxes(int index, Mailbox.Builder builderForValue) {
			if (mailboxesBuilder_ == null) {
				ensureMailboxesIsMutable();
				// The builder argument is built at call time, so later edits to builderForValue do
				// not reach this list.
				mailboxes_.set(index, builderForValue.build());
				onChanged();
			} else {
				mailboxesBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder addMailboxes(Mailbox value) {
			if (mailboxesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureMailboxesIsMutable();
				mailboxes_.add(value);
				onChanged();
			} else {
				mailboxesBuilder_.addMessage(value);
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder addMailboxes(int index, Mailbox value) {
			if (mailboxesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureMailboxesIsMutable();
				mailboxes_.add(index, value);
				onChanged();
			} else {
				mailboxesBuilder_.addMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder addMailboxes(Mailbox.Builder builderForValue) {
			if (mailboxesBuilder_ == null) {
				ensureMailboxesIsMutable();
				mailboxes_.add(builderForValue.build());
				onChanged();
			} else {
				mailboxesBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder addMailboxes(int index, Mailbox.Builder builderForValue) {
			if (mailboxesBuilder_ == null) {
				ensureMailboxesIsMutable();
				mailboxes_.add(index, builderForValue.build());
				onChanged();
			} else {
				mailboxesBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder addAllMailboxes(Iterable<? extends Mailbox> values) {
			if (mailboxesBuilder_ == null) {
				ensureMailboxesIsMutable();
				// AbstractMessageLite.Builder.addAll rejects null elements with
				// NullPointerException.
				com.google.protobuf.AbstractMessageLite.Builder.addAll(values, mailboxes_);
				onChanged();
			} else {
				mailboxesBuilder_.addAllMessages(values);
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder clearMailboxes() {
			if (mailboxesBuilder_ == null) {
				// Returns to the shared empty list and drops ownership, so the next edit copies
				// again; in builder mode the field builder empties itself instead.
				mailboxes_ = java.util.Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000010);
				onChanged();
			} else {
				mailboxesBuilder_.clear();
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Builder removeMailboxes(int index) {
			if (mailboxesBuilder_ == null) {
				ensureMailboxesIsMutable();
				mailboxes_.remove(index);
				onChanged();
			} else {
				mailboxesBuilder_.remove(index);
			}
			return this;
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Mailbox.Builder getMailboxesBuilder(int index) {
			// Switches the field to builder mode permanently for this builder and returns the live
			// nested builder for the element at index.
			return internalGetMailboxesFieldBuilder().getBuilder(index);
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public MailboxOrBuilder getMailboxesOrBuilder(int index) {
			if (mailboxesBuilder_ == null) {
				return mailboxes_.get(index);
			} else {
				return mailboxesBuilder_.getMessageOrBuilder(index);
			}
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public List<? extends MailboxOrBuilder> getMailboxesOrBuilderList() {
			if (mailboxesBuilder_ != null) {
				return mailboxesBuilder_.getMessageOrBuilderList();
			} else {
				return java.util.Collections.unmodifiableList(mailboxes_);
			}
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Mailbox.Builder addMailboxesBuilder() {
			// Appends a default Mailbox and returns its builder; edits made to it appear in the
			// list when this builder is built.
			return internalGetMailboxesFieldBuilder().addBuilder(Mailbox.getDefaultInstance());
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public Mailbox.Builder addMailboxesBuilder(int index) {
			return internalGetMailboxesFieldBuilder().addBuilder(index, Mailbox.getDefaultInstance());
		}
		/**
		 * <pre>
		 * Mailboxen der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.Mailbox mailboxes = 5;</code>
		 */
		public List<Mailbox.Builder> getMailboxesBuilderList() {
			return internalGetMailboxesFieldBuilder().getBuilderList();
		}
		/**
		 * Hands the current list and its ownership flag to a new RepeatedFieldBuilder together
		 * with the parent link and clean state, then nulls mailboxes_ so no path reads a stale
		 * copy.
		 */
		private RepeatedFieldBuilder<Mailbox, Mailbox.Builder, MailboxOrBuilder> internalGetMailboxesFieldBuilder() {
			if (mailboxesBuilder_ == null) {
				mailboxesBuilder_ = new RepeatedFieldBuilder<Mailbox, Mailbox.Builder, MailboxOrBuilder>(
						mailboxes_, ((bitField0_ & 0x00000010) != 0), getParentForChildren(), isClean());
				mailboxes_ = null;
			}
			return mailboxesBuilder_;
		}

		private List<MailAlias> aliases_ = java.util.Collections.emptyList();
		/**
		 * Same copy-on-write scheme as the mailboxes list, using bit 0x20.
		 */
		private void ensureAliasesIsMutable() {
			if (!((bitField0_ & 0x00000020) != 0)) {
				aliases_ = new ArrayList<MailAlias>(aliases_);
				bitField0_ |= 0x00000020;
			}
		}

		private RepeatedFieldBuilder<MailAlias, MailAlias.Builder, MailAliasOrBuilder> aliasesBuilder_;

		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public List<MailAlias> getAliasesList() {
			if (aliasesBuilder_ == null) {
				return java.util.Collections.unmodifiableList(aliases_);
			} else {
				return aliasesBuilder_.getMessageList();
			}
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public int getAliasesCount() {
			if (aliasesBuilder_ == null) {
				return aliases_.size();
			} else {
				return aliasesBuilder_.getCount();
			}
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public MailAlias getAliases(int index) {
			if (aliasesBuilder_ == null) {
				return aliases_.get(index);
			} else {
				return aliasesBuilder_.getMessage(index);
			}
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder setAliases(int index, MailAlias value) {
			if (aliasesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureAliasesIsMutable();
				aliases_.set(index, value);
				onChanged();
			} else {
				aliasesBuilder_.setMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder setAliases(int index, MailAlias.Builder builderForValue) {
			if (aliasesBuilder_ == null) {
				ensureAliasesIsMutable();
				aliases_.set(index, builderForValue.build());
				onChanged();
			} else {
				aliasesBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder addAliases(MailAlias value) {
			if (aliasesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureAliasesIsMutable();
				aliases_.add(value);
				onChanged();
			} else {
				aliasesBuilder_.addMessage(value);
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder addAliases(int index, MailAlias value) {
			if (aliasesBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureAliasesIsMutable();
				aliases_.add(index, value);
				onChanged();
			} else {
				aliasesBuilder_.addMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder addAliases(MailAlias.Builder builderForValue) {
			if (aliasesBuilder_ == null) {
				ensureAliasesIsMutable();
				aliases_.add(builderForValue.build());
				onChanged();
			} else {
				aliasesBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder addAliases(int index, MailAlias.Builder builderForValue) {
			if (aliasesBuilder_ == null) {
				ensureAliasesIsMutable();
				aliases_.add(index, builderForValue.build());
				onChanged();
			} else {
				aliasesBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder addAllAliases(Iterable<? extends MailAlias> values) {
			if (aliasesBuilder_ == null) {
				ensureAliasesIsMutable();
				com.google.protobuf.AbstractMessageLite.Builder.addAll(values, aliases_);
				onChanged();
			} else {
				aliasesBuilder_.addAllMessages(values);
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder clearAliases() {
			if (aliasesBuilder_ == null) {
				aliases_ = java.util.Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000020);
				onChanged();
			} else {
				aliasesBuilder_.clear();
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public Builder removeAliases(int index) {
			if (aliasesBuilder_ == null) {
				ensureAliasesIsMutable();
				aliases_.remove(index);
				onChanged();
			} else {
				aliasesBuilder_.remove(index);
			}
			return this;
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public MailAlias.Builder getAliasesBuilder(int index) {
			return internalGetAliasesFieldBuilder().getBuilder(index);
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public MailAliasOrBuilder getAliasesOrBuilder(int index) {
			if (aliasesBuilder_ == null) {
				return aliases_.get(index);
			} else {
				return aliasesBuilder_.getMessageOrBuilder(index);
			}
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public List<? extends MailAliasOrBuilder> getAliasesOrBuilderList() {
			if (aliasesBuilder_ != null) {
				return aliasesBuilder_.getMessageOrBuilderList();
			} else {
				return java.util.Collections.unmodifiableList(aliases_);
			}
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public MailAlias.Builder addAliasesBuilder() {
			return internalGetAliasesFieldBuilder().addBuilder(MailAlias.getDefaultInstance());
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public MailAlias.Builder addAliasesBuilder(int index) {
			return internalGetAliasesFieldBuilder().addBuilder(index, MailAlias.getDefaultInstance());
		}
		/**
		 * <pre>
		 * Aliase.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.MailAlias aliases = 6;</code>
		 */
		public List<MailAlias.Builder> getAliasesBuilderList() {
			return internalGetAliasesFieldBuilder().getBuilderList();
		}
		/**
		 * Moves the alias list into a RepeatedFieldBuilder the first time one is needed, with the
		 * same hand-over as the mailbox list.
		 */
		private RepeatedFieldBuilder<MailAlias, MailAlias.Builder, MailAliasOrBuilder> internalGetAliasesFieldBuilder() {
			if (aliasesBuilder_ == null) {
				aliasesBuilder_ = new RepeatedFieldBuilder<MailAlias, MailAlias.Builder, MailAliasOrBuilder>(aliases_,
						((bitField0_ & 0x00000020) != 0), getParentForChildren(), isClean());
				aliases_ = null;
			}
			return aliasesBuilder_;
		}

		private List<SmtpUser> smtpUsers_ = java.util.Collections.emptyList();
		/**
		 * Same copy-on-write scheme as the mailboxes list, using bit 0x40.
		 */
		private void ensureSmtpUsersIsMutable() {
			if (!((bitField0_ & 0x00000040) != 0)) {
				smtpUsers_ = new ArrayList<SmtpUser>(smtpUsers_);
				bitField0_ |= 0x00000040;
			}
		}

		private RepeatedFieldBuilder<SmtpUser, SmtpUser.Builder, SmtpUserOrBuilder> smtpUsersBuilder_;

		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public List<SmtpUser> getSmtpUsersList() {
			if (smtpUsersBuilder_ == null) {
				return java.util.Collections.unmodifiableList(smtpUsers_);
			} else {
				return smtpUsersBuilder_.getMessageList();
			}
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public int getSmtpUsersCount() {
			if (smtpUsersBuilder_ == null) {
				return smtpUsers_.size();
			} else {
				return smtpUsersBuilder_.getCount();
			}
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public SmtpUser getSmtpUsers(int index) {
			if (smtpUsersBuilder_ == null) {
				return smtpUsers_.get(index);
			} else {
				return smtpUsersBuilder_.getMessage(index);
			}
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder setSmtpUsers(int index, SmtpUser value) {
			if (smtpUsersBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureSmtpUsersIsMutable();
				smtpUsers_.set(index, value);
				onChanged();
			} else {
				smtpUsersBuilder_.setMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder setSmtpUsers(int index, SmtpUser.Builder builderForValue) {
			if (smtpUsersBuilder_ == null) {
				ensureSmtpUsersIsMutable();
				smtpUsers_.set(index, builderForValue.build());
				onChanged();
			} else {
				smtpUsersBuilder_.setMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder addSmtpUsers(SmtpUser value) {
			if (smtpUsersBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureSmtpUsersIsMutable();
				smtpUsers_.add(value);
				onChanged();
			} else {
				smtpUsersBuilder_.addMessage(value);
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder addSmtpUsers(int index, SmtpUser value) {
			if (smtpUsersBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureSmtpUsersIsMutable();
				smtpUsers_.add(index, value);
				onChanged();
			} else {
				smtpUsersBuilder_.addMessage(index, value);
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder addSmtpUsers(SmtpUser.Builder builderForValue) {
			if (smtpUsersBuilder_ == null) {
				ensureSmtpUsersIsMutable();
				smtpUsers_.add(builderForValue.build());
				onChanged();
			} else {
				smtpUsersBuilder_.addMessage(builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder addSmtpUsers(int index, SmtpUser.Builder builderForValue) {
			if (smtpUsersBuilder_ == null) {
				ensureSmtpUsersIsMutable();
				smtpUsers_.add(index, builderForValue.build());
				onChanged();
			} else {
				smtpUsersBuilder_.addMessage(index, builderForValue.build());
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder addAllSmtpUsers(Iterable<? extends SmtpUser> values) {
			if (smtpUsersBuilder_ == null) {
				ensureSmtpUsersIsMutable();
				com.google.protobuf.AbstractMessageLite.Builder.addAll(values, smtpUsers_);
				onChanged();
			} else {
				smtpUsersBuilder_.addAllMessages(values);
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder clearSmtpUsers() {
			if (smtpUsersBuilder_ == null) {
				smtpUsers_ = java.util.Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000040);
				onChanged();
			} else {
				smtpUsersBuilder_.clear();
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public Builder removeSmtpUsers(int index) {
			if (smtpUsersBuilder_ == null) {
				ensureSmtpUsersIsMutable();
				smtpUsers_.remove(index);
				onChanged();
			} else {
				smtpUsersBuilder_.remove(index);
			}
			return this;
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public SmtpUser.Builder getSmtpUsersBuilder(int index) {
			return internalGetSmtpUsersFieldBuilder().getBuilder(index);
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public SmtpUserOrBuilder getSmtpUsersOrBuilder(int index) {
			if (smtpUsersBuilder_ == null) {
				return smtpUsers_.get(index);
			} else {
				return smtpUsersBuilder_.getMessageOrBuilder(index);
			}
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public List<? extends SmtpUserOrBuilder> getSmtpUsersOrBuilderList() {
			if (smtpUsersBuilder_ != null) {
				return smtpUsersBuilder_.getMessageOrBuilderList();
			} else {
				return java.util.Collections.unmodifiableList(smtpUsers_);
			}
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public SmtpUser.Builder addSmtpUsersBuilder() {
			return internalGetSmtpUsersFieldBuilder().addBuilder(SmtpUser.getDefaultInstance());
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public SmtpUser.Builder addSmtpUsersBuilder(int index) {
			return internalGetSmtpUsersFieldBuilder().addBuilder(index, SmtpUser.getDefaultInstance());
		}
		/**
		 * <pre>
		 * SMTP-Nutzer der Domain.
		 * </pre>
		 *
		 * <code>repeated .kastra.v1.SmtpUser smtp_users = 7;</code>
		 */
		public List<SmtpUser.Builder> getSmtpUsersBuilderList() {
			return internalGetSmtpUsersFieldBuilder().getBuilderList();
		}
		/**
		 * Moves the SMTP user list into a RepeatedFieldBuilder on first need, like the other two
		 * message lists.
		 */
		private RepeatedFieldBuilder<SmtpUser, SmtpUser.Builder, SmtpUserOrBuilder> internalGetSmtpUsersFieldBuilder() {
			if (smtpUsersBuilder_ == null) {
				smtpUsersBuilder_ = new RepeatedFieldBuilder<SmtpUser, SmtpUser.Builder, SmtpUserOrBuilder>(smtpUsers_,
						((bitField0_ & 0x00000040) != 0), getParentForChildren(), isClean());
				smtpUsers_ = null;
			}
			return smtpUsersBuilder_;
		}

		private Object catchAllTarget_ = "";
		/**
		 * <pre>
		 * Zieladresse der Catch-all-Regel; leer = keine.
		 * </pre>
		 *
		 * <code>string catch_all_target = 8;</code>
		 *
		 * @return The catchAllTarget.
		 */
		public String getCatchAllTarget() {
			Object ref = catchAllTarget_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				catchAllTarget_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 * Zieladresse der Catch-all-Regel; leer = keine.
		 * </pre>
		 *
		 * <code>string catch_all_target = 8;</code>
		 *
		 * @return The bytes for catchAllTarget.
		 */
		public ByteString getCatchAllTargetBytes() {
			Object ref = catchAllTarget_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				catchAllTarget_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 * Zieladresse der Catch-all-Regel; leer = keine.
		 * </pre>
		 *
		 * <code>string catch_all_target = 8;</code>
		 *
		 * @param value The catchAllTarget to set.
		 * @return This builder for chaining.
		 */
		public Builder setCatchAllTarget(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			catchAllTarget_ = value;
			bitField0_ |= 0x00000080;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Zieladresse der Catch-all-Regel; leer = keine.
		 * </pre>
		 *
		 * <code>string catch_all_target = 8;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearCatchAllTarget() {
			// Restores the default instance's value; the message then treats the field as unset
			// and writeTo skips it.
			catchAllTarget_ = getDefaultInstance().getCatchAllTarget();
			bitField0_ = (bitField0_ & ~0x00000080);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Zieladresse der Catch-all-Regel; leer = keine.
		 * </pre>
		 *
		 * <code>string catch_all_target = 8;</code>
		 *
		 * @param value The bytes for catchAllTarget to set.
		 * @return This builder for chaining.
		 */
		public Builder setCatchAllTargetBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// Invalid UTF-8 is rejected before storing, so the value can always be decoded later.
			checkByteStringIsUtf8(value);
			catchAllTarget_ = value;
			bitField0_ |= 0x00000080;
			onChanged();
			return this;
		}

		private Object dkimSelector_ = "";
		/**
		 * <pre>
		 * DKIM-Selektor der Domain.
		 * </pre>
		 *
		 * <code>string dkim_selector = 9;</code>
		 *
		 * @return The dkimSelector.
		 */
		public String getDkimSelector() {
			Object ref = dkimSelector_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				dkimSelector_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 * DKIM-Selektor der Domain.
		 * </pre>
		 *
		 * <code>string dkim_selector = 9;</code>
		 *
		 * @return The bytes for dkimSelector.
		 */
		public ByteString getDkimSelectorBytes() {
			Object ref = dkimSelector_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				dkimSelector_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 * DKIM-Selektor der Domain.
		 * </pre>
		 *
		 * <code>string dkim_selector = 9;</code>
		 *
		 * @param value The dkimSelector to set.
		 * @return This builder for chaining.
		 */
		public Builder setDkimSelector(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			dkimSelector_ = value;
			bitField0_ |= 0x00000100;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * DKIM-Selektor der Domain.
		 * </pre>
		 *
		 * <code>string dkim_selector = 9;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearDkimSelector() {
			dkimSelector_ = getDefaultInstance().getDkimSelector();
			bitField0_ = (bitField0_ & ~0x00000100);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * DKIM-Selektor der Domain.
		 * </pre>
		 *
		 * <code>string dkim_selector = 9;</code>
		 *
		 * @param value The bytes for dkimSelector to set.
		 * @return This builder for chaining.
		 */
		public Builder setDkimSelectorBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			dkimSelector_ = value;
			bitField0_ |= 0x00000100;
			onChanged();
			return this;
		}

		private Object dkimPrivateKey_ = "";
		/**
		 * <pre>
		 * Privater DKIM-Schlüssel der Domain.
		 * </pre>
		 *
		 * <code>string dkim_private_key = 10;</code>
		 *
		 * @return The dkimPrivateKey.
		 */
		public String getDkimPrivateKey() {
			Object ref = dkimPrivateKey_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				dkimPrivateKey_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 * Privater DKIM-Schlüssel der Domain.
		 * </pre>
		 *
		 * <code>string dkim_private_key = 10;</code>
		 *
		 * @return The bytes for dkimPrivateKey.
		 */
		public ByteString getDkimPrivateKeyBytes() {
			Object ref = dkimPrivateKey_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				dkimPrivateKey_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 * Privater DKIM-Schlüssel der Domain.
		 * </pre>
		 *
		 * <code>string dkim_private_key = 10;</code>
		 *
		 * @param value The dkimPrivateKey to set.
		 * @return This builder for chaining.
		 */
		public Builder setDkimPrivateKey(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// Stored as given; the key text is not parsed or checked in this class.
			dkimPrivateKey_ = value;
			bitField0_ |= 0x00000200;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Privater DKIM-Schlüssel der Domain.
		 * </pre>
		 *
		 * <code>string dkim_private_key = 10;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearDkimPrivateKey() {
			dkimPrivateKey_ = getDefaultInstance().getDkimPrivateKey();
			bitField0_ = (bitField0_ & ~0x00000200);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Privater DKIM-Schlüssel der Domain.
		 * </pre>
		 *
		 * <code>string dkim_private_key = 10;</code>
		 *
		 * @param value The bytes for dkimPrivateKey to set.
		 * @return This builder for chaining.
		 */
		public Builder setDkimPrivateKeyBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			dkimPrivateKey_ = value;
			bitField0_ |= 0x00000200;
			onChanged();
			return this;
		}

		private long subscriptionId_;
		/**
		 * <pre>
		 * Abo-Identität.
		 * </pre>
		 *
		 * <code>int64 subscription_id = 11;</code>
		 *
		 * @return The subscriptionId.
		 */
		@Override
		public long getSubscriptionId() {
			return subscriptionId_;
		}
		/**
		 * <pre>
		 * Abo-Identität.
		 * </pre>
		 *
		 * <code>int64 subscription_id = 11;</code>
		 *
		 * @param value The subscriptionId to set.
		 * @return This builder for chaining.
		 */
		public Builder setSubscriptionId(long value) {

			subscriptionId_ = value;
			bitField0_ |= 0x00000400;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Abo-Identität.
		 * </pre>
		 *
		 * <code>int64 subscription_id = 11;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearSubscriptionId() {
			bitField0_ = (bitField0_ & ~0x00000400);
			subscriptionId_ = 0L;
			onChanged();
			return this;
		}

		private int rateLimitPerHour_;
		/**
		 * <pre>
		 * Höchstzahl der Mails pro Stunde.
		 * </pre>
		 *
		 * <code>int32 rate_limit_per_hour = 12;</code>
		 *
		 * @return The rateLimitPerHour.
		 */
		@Override
		public int getRateLimitPerHour() {
			return rateLimitPerHour_;
		}
		/**
		 * <pre>
		 * Höchstzahl der Mails pro Stunde.
		 * </pre>
		 *
		 * <code>int32 rate_limit_per_hour = 12;</code>
		 *
		 * @param value The rateLimitPerHour to set.
		 * @return This builder for chaining.
		 */
		public Builder setRateLimitPerHour(int value) {

			// Negative values are accepted here; they serialize as ten-byte varints.
			rateLimitPerHour_ = value;
			bitField0_ |= 0x00000800;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Höchstzahl der Mails pro Stunde.
		 * </pre>
		 *
		 * <code>int32 rate_limit_per_hour = 12;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearRateLimitPerHour() {
			bitField0_ = (bitField0_ & ~0x00000800);
			rateLimitPerHour_ = 0;
			onChanged();
			return this;
		}

		private boolean spamImPosteingang_;
		/**
		 * <pre>
		 * Spam-Regeln.
		 * </pre>
		 *
		 * <code>bool spam_im_posteingang = 13;</code>
		 *
		 * @return The spamImPosteingang.
		 */
		@Override
		public boolean getSpamImPosteingang() {
			return spamImPosteingang_;
		}
		/**
		 * <pre>
		 * Spam-Regeln.
		 * </pre>
		 *
		 * <code>bool spam_im_posteingang = 13;</code>
		 *
		 * @param value The spamImPosteingang to set.
		 * @return This builder for chaining.
		 */
		public Builder setSpamImPosteingang(boolean value) {

			spamImPosteingang_ = value;
			bitField0_ |= 0x00001000;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Spam-Regeln.
		 * </pre>
		 *
		 * <code>bool spam_im_posteingang = 13;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearSpamImPosteingang() {
			bitField0_ = (bitField0_ & ~0x00001000);
			spamImPosteingang_ = false;
			onChanged();
			return this;
		}

		private com.google.protobuf.LazyStringArrayList spamNie_ = com.google.protobuf.LazyStringArrayList.emptyList();
		/**
		 * Mutability is read from the list itself rather than from a bit, so a list adopted in
		 * mergeFrom or frozen by getSpamNieList is copied before the first change.
		 */
		private void ensureSpamNieIsMutable() {
			if (!spamNie_.isModifiable()) {
				spamNie_ = new com.google.protobuf.LazyStringArrayList(spamNie_);
			}
			// The bit is set on every call, marking the list for copying in buildPartial0.
			bitField0_ |= 0x00002000;
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 * @return A list containing the spamNie.
		 */
		public com.google.protobuf.ProtocolStringList getSpamNieList() {
			// Freezes the list before returning it, so a later add copies first. Example: add "a",
			// call getSpamNieList to get list L, add "b": the builder now holds a copy with two
			// entries while L still holds one.
			spamNie_.makeImmutable();
			return spamNie_;
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 * @return The count of spamNie.
		 */
		public int getSpamNieCount() {
			return spamNie_.size();
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 * @param index The index of the element to return.
		 * @return The spamNie at the given index.
		 */
		public String getSpamNie(int index) {
			return spamNie_.get(index);
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 * @param index The index of the value to return.
		 * @return The bytes of the spamNie at the given index.
		 */
		public ByteString getSpamNieBytes(int index) {
			return spamNie_.getByteString(index);
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 *
		 * @param index The index to set the value at.
		 * @param value The spamNie to set.
		 * @return This builder for chaining.
		 */
		public Builder setSpamNie(int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureSpamNieIsMutable();
			spamNie_.set(index, value);
			bitField0_ |= 0x00002000;
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 *
		 * @param value The spamNie to add.
		 * @return This builder for chaining.
		 */
		public Builder addSpamNie(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureSpamNieIsMutable();
			spamNie_.add(value);
			bitField0_ |= 0x00002000;
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 *
		 * @param values The spamNie to add.
		 * @return This builder for chaining.
		 */
		public Builder addAllSpamNie(Iterable<String> values) {
			ensureSpamNieIsMutable();
			// Elements are appended in iteration order; null elements are rejected with
			// NullPointerException.
			com.google.protobuf.AbstractMessageLite.Builder.addAll(values, spamNie_);
			bitField0_ |= 0x00002000;
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 * @return This builder for chaining.
		 */
		public Builder clearSpamNie() {
			// Returns to the shared immutable empty list and clears the bit, so buildPartial0
			// leaves the message's default in place.
			spamNie_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00002000);
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_nie = 14;</code>
		 * @param value The bytes of the spamNie to add.
		 * @return This builder for chaining.
		 */
		public Builder addSpamNieBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// Validates UTF-8 first, so the list never holds bytes that fail to decode.
			checkByteStringIsUtf8(value);
			ensureSpamNieIsMutable();
			spamNie_.add(value);
			bitField0_ |= 0x00002000;
			onChanged();
			return this;
		}

		private com.google.protobuf.LazyStringArrayList spamImmer_ = com.google.protobuf.LazyStringArrayList.emptyList();
		/**
		 * Same copy-on-write scheme as spamNie_, using bit 0x4000.
		 */
		private void ensureSpamImmerIsMutable() {
			if (!spamImmer_.isModifiable()) {
				spamImmer_ = new com.google.protobuf.LazyStringArrayList(spamImmer_);
			}
			bitField0_ |= 0x00004000;
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 * @return A list containing the spamImmer.
		 */
		public com.google.protobuf.ProtocolStringList getSpamImmerList() {
			// Freezes the list before returning it, as getSpamNieList does, so the caller's view
			// stays fixed.
			spamImmer_.makeImmutable();
			return spamImmer_;
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 * @return The count of spamImmer.
		 */
		public int getSpamImmerCount() {
			return spamImmer_.size();
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 * @param index The index of the element to return.
		 * @return The spamImmer at the given index.
		 */
		public String getSpamImmer(int index) {
			return spamImmer_.get(index);
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 * @param index The index of the value to return.
		 * @return The bytes of the spamImmer at the given index.
		 */
		public ByteString getSpamImmerBytes(int index) {
			return spamImmer_.getByteString(index);
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 *
		 * @param index The index to set the value at.
		 * @param value The spamImmer to set.
		 * @return This builder for chaining.
		 */
		public Builder setSpamImmer(int index, String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureSpamImmerIsMutable();
			spamImmer_.set(index, value);
			bitField0_ |= 0x00004000;
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 *
		 * @param value The spamImmer to add.
		 * @return This builder for chaining.
		 */
		public Builder addSpamImmer(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			ensureSpamImmerIsMutable();
			spamImmer_.add(value);
			bitField0_ |= 0x00004000;
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 *
		 * @param values The spamImmer to add.
		 * @return This builder for chaining.
		 */
		public Builder addAllSpamImmer(Iterable<String> values) {
			ensureSpamImmerIsMutable();
			com.google.protobuf.AbstractMessageLite.Builder.addAll(values, spamImmer_);
			bitField0_ |= 0x00004000;
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 * @return This builder for chaining.
		 */
		public Builder clearSpamImmer() {
			spamImmer_ = com.google.protobuf.LazyStringArrayList.emptyList();
			bitField0_ = (bitField0_ & ~0x00004000);
			onChanged();
			return this;
		}
		/**
		 * <code>repeated string spam_immer = 15;</code>
		 * @param value The bytes of the spamImmer to add.
		 * @return This builder for chaining.
		 */
		public Builder addSpamImmerBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			ensureSpamImmerIsMutable();
			spamImmer_.add(value);
			bitField0_ |= 0x00004000;
			onChanged();
			return this;
		}

		/**
		 * Copied to the message only when bit 0x8000 is set.
		 */
		private long archivId_;
		/**
		 * <pre>
		 * Archiv-Regeln.
		 * </pre>
		 *
		 * <code>int64 archiv_id = 16;</code>
		 *
		 * @return The archivId.
		 */
		@Override
		public long getArchivId() {
			return archivId_;
		}
		/**
		 * <pre>
		 * Archiv-Regeln.
		 * </pre>
		 *
		 * <code>int64 archiv_id = 16;</code>
		 *
		 * @param value The archivId to set.
		 * @return This builder for chaining.
		 */
		public Builder setArchivId(long value) {

			archivId_ = value;
			bitField0_ |= 0x00008000;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Archiv-Regeln.
		 * </pre>
		 *
		 * <code>int64 archiv_id = 16;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearArchivId() {
			bitField0_ = (bitField0_ & ~0x00008000);
			archivId_ = 0L;
			onChanged();
			return this;
		}

		private Object archivUmfang_ = "";
		/**
		 * <code>string archiv_umfang = 17;</code>
		 * @return The archivUmfang.
		 */
		public String getArchivUmfang() {
			// Same decode-and-cache pattern as the other builder string getters.
			Object ref = archivUmfang_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				archivUmfang_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <code>string archiv_umfang = 17;</code>
		 * @return The bytes for archivUmfang.
		 */
		public ByteString getArchivUmfangBytes() {
			Object ref = archivUmfang_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				archivUmfang_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <code>string archiv_umfang = 17;</code>
		 * @param value The archivUmfang to set.
		 * @return This builder for chaining.
		 */
		public Builder setArchivUmfang(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			archivUmfang_ = value;
			bitField0_ |= 0x00010000;
			onChanged();
			return this;
		}
		/**
		 * <code>string archiv_umfang = 17;</code>
		 * @return This builder for chaining.
		 */
		public Builder clearArchivUmfang() {
			archivUmfang_ = getDefaultInstance().getArchivUmfang();
			bitField0_ = (bitField0_ & ~0x00010000);
			onChanged();
			return this;
		}
		/**
		 * <code>string archiv_umfang = 17;</code>
		 * @param value The bytes for archivUmfang to set.
		 * @return This builder for chaining.
		 */
		public Builder setArchivUmfangBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			archivUmfang_ = value;
			bitField0_ |= 0x00010000;
			onChanged();
			return this;
		}

		private boolean archivSpam_;
		/**
		 * <code>bool archiv_spam = 18;</code>
		 * @return The archivSpam.
		 */
		@Override
		public boolean getArchivSpam() {
			return archivSpam_;
		}
		/**
		 * <code>bool archiv_spam = 18;</code>
		 * @param value The archivSpam to set.
		 * @return This builder for chaining.
		 */
		public Builder setArchivSpam(boolean value) {

			// Sets bit 0x20000 even for false, matching the other scalar setters.
			archivSpam_ = value;
			bitField0_ |= 0x00020000;
			onChanged();
			return this;
		}
		/**
		 * <code>bool archiv_spam = 18;</code>
		 * @return This builder for chaining.
		 */
		public Builder clearArchivSpam() {
			bitField0_ = (bitField0_ & ~0x00020000);
			archivSpam_ = false;
			onChanged();
			return this;
		}

		private long nachrichtMaxBytes_;
		/**
		 * <pre>
		 * Maximale Nachrichtengröße in Bytes.
		 * </pre>
		 *
		 * <code>int64 nachricht_max_bytes = 19;</code>
		 *
		 * @return The nachrichtMaxBytes.
		 */
		@Override
		public long getNachrichtMaxBytes() {
			return nachrichtMaxBytes_;
		}
		/**
		 * <pre>
		 * Maximale Nachrichtengröße in Bytes.
		 * </pre>
		 *
		 * <code>int64 nachricht_max_bytes = 19;</code>
		 *
		 * @param value The nachrichtMaxBytes to set.
		 * @return This builder for chaining.
		 */
		public Builder setNachrichtMaxBytes(long value) {

			// Any long is accepted, including zero and negative values; zero is then not written
			// on the wire.
			nachrichtMaxBytes_ = value;
			bitField0_ |= 0x00040000;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Maximale Nachrichtengröße in Bytes.
		 * </pre>
		 *
		 * <code>int64 nachricht_max_bytes = 19;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearNachrichtMaxBytes() {
			bitField0_ = (bitField0_ & ~0x00040000);
			nachrichtMaxBytes_ = 0L;
			onChanged();
			return this;
		}

		private Object webmailHostname_ = "";
		/**
		 * <pre>
		 * Webmail-Anbindung.
		 * </pre>
		 *
		 * <code>string webmail_hostname = 20;</code>
		 *
		 * @return The webmailHostname.
		 */
		public String getWebmailHostname() {
			// Decodes stored bytes once and caches the String, like getName.
			Object ref = webmailHostname_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				webmailHostname_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <pre>
		 * Webmail-Anbindung.
		 * </pre>
		 *
		 * <code>string webmail_hostname = 20;</code>
		 *
		 * @return The bytes for webmailHostname.
		 */
		public ByteString getWebmailHostnameBytes() {
			Object ref = webmailHostname_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				webmailHostname_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <pre>
		 * Webmail-Anbindung.
		 * </pre>
		 *
		 * <code>string webmail_hostname = 20;</code>
		 *
		 * @param value The webmailHostname to set.
		 * @return This builder for chaining.
		 */
		public Builder setWebmailHostname(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			webmailHostname_ = value;
			bitField0_ |= 0x00080000;
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Webmail-Anbindung.
		 * </pre>
		 *
		 * <code>string webmail_hostname = 20;</code>
		 *
		 * @return This builder for chaining.
		 */
		public Builder clearWebmailHostname() {
			webmailHostname_ = getDefaultInstance().getWebmailHostname();
			bitField0_ = (bitField0_ & ~0x00080000);
			onChanged();
			return this;
		}
		/**
		 * <pre>
		 * Webmail-Anbindung.
		 * </pre>
		 *
		 * <code>string webmail_hostname = 20;</code>
		 *
		 * @param value The bytes for webmailHostname to set.
		 * @return This builder for chaining.
		 */
		public Builder setWebmailHostnameBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			checkByteStringIsUtf8(value);
			webmailHostname_ = value;
			bitField0_ |= 0x00080000;
			onChanged();
			return this;
		}

		/**
		 * Holds the value only in plain mode; once webmailZertifikatBuilder_ exists this field is
		 * set to null and the builder holds the value.
		 */
		private com.galrono.kastra.grpc.v1.Certificate webmailZertifikat_;
		private SingleFieldBuilder<com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder> webmailZertifikatBuilder_;
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 * @return Whether the webmailZertifikat field is set.
		 */
		public boolean hasWebmailZertifikat() {
			// Builder-side presence uses bit 0x100000, which buildPartial0 turns into message bit
			// 0x1.
			return ((bitField0_ & 0x00100000) != 0);
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 * @return The webmailZertifikat.
		 */
		public com.galrono.kastra.grpc.v1.Certificate getWebmailZertifikat() {
			// Reads from whichever holder is active and returns the default Certificate when
			// neither has a value, never null.
			if (webmailZertifikatBuilder_ == null) {
				return webmailZertifikat_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
						: webmailZertifikat_;
			} else {
				return webmailZertifikatBuilder_.getMessage();
			}
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 */
		public Builder setWebmailZertifikat(com.galrono.kastra.grpc.v1.Certificate value) {
			if (webmailZertifikatBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				webmailZertifikat_ = value;
			} else {
				webmailZertifikatBuilder_.setMessage(value);
			}
			// The presence bit is set in both modes, so even an empty Certificate counts as
			// present and is written.
			bitField0_ |= 0x00100000;
			onChanged();
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 */
		public Builder setWebmailZertifikat(com.galrono.kastra.grpc.v1.Certificate.Builder builderForValue) {
			if (webmailZertifikatBuilder_ == null) {
				webmailZertifikat_ = builderForValue.build();
			} else {
				webmailZertifikatBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00100000;
			onChanged();
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 */
		public Builder mergeWebmailZertifikat(com.galrono.kastra.grpc.v1.Certificate value) {
			if (webmailZertifikatBuilder_ == null) {
				// If a real, non-default certificate is already present, the merge goes field by
				// field through the nested builder; otherwise the incoming value is simply
				// adopted. Example: a stored certificate with one field set merged with one that
				// sets another field holds both afterwards.
				if (((bitField0_ & 0x00100000) != 0) && webmailZertifikat_ != null
						&& webmailZertifikat_ != com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()) {
					getWebmailZertifikatBuilder().mergeFrom(value);
				} else {
					webmailZertifikat_ = value;
				}
			} else {
				webmailZertifikatBuilder_.mergeFrom(value);
			}
			if (webmailZertifikat_ != null) {
				bitField0_ |= 0x00100000;
				onChanged();
			}
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 */
		public Builder clearWebmailZertifikat() {
			// Drops both holders and the bit, and disposes the nested builder so it is no longer
			// linked to this parent.
			bitField0_ = (bitField0_ & ~0x00100000);
			webmailZertifikat_ = null;
			if (webmailZertifikatBuilder_ != null) {
				webmailZertifikatBuilder_.dispose();
				webmailZertifikatBuilder_ = null;
			}
			onChanged();
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 */
		public com.galrono.kastra.grpc.v1.Certificate.Builder getWebmailZertifikatBuilder() {
			// Marks the field present before returning the builder, so merely asking for it makes
			// the field be written, even if nothing is changed.
			bitField0_ |= 0x00100000;
			onChanged();
			return internalGetWebmailZertifikatFieldBuilder().getBuilder();
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 */
		public com.galrono.kastra.grpc.v1.CertificateOrBuilder getWebmailZertifikatOrBuilder() {
			// Prefers the live nested builder when one exists, so callers see edits not yet built.
			if (webmailZertifikatBuilder_ != null) {
				return webmailZertifikatBuilder_.getMessageOrBuilder();
			} else {
				return webmailZertifikat_ == null ? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
						: webmailZertifikat_;
			}
		}
		/**
		 * <code>optional .kastra.v1.Certificate webmail_zertifikat = 21;</code>
		 */
		private SingleFieldBuilder<com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder> internalGetWebmailZertifikatFieldBuilder() {
			// Seeds the new SingleFieldBuilder with the current value, or the default when absent,
			// and nulls the plain field so there is always exactly one holder.
			if (webmailZertifikatBuilder_ == null) {
				webmailZertifikatBuilder_ = new SingleFieldBuilder<com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder>(
						getWebmailZertifikat(), getParentForChildren(), isClean());
				webmailZertifikat_ = null;
			}
			return webmailZertifikatBuilder_;
		}

		/**
		 * Same two-holder scheme as webmailZertifikat_, with builder bit 0x200000 and message bit
		 * 0x2.
		 */
		private com.galrono.kastra.grpc.v1.Certificate selbsteinrichtungZertifikat_;
		private SingleFieldBuilder<com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder> selbsteinrichtungZertifikatBuilder_;
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 * @return Whether the selbsteinrichtungZertifikat field is set.
		 */
		public boolean hasSelbsteinrichtungZertifikat() {
			// Builder-side presence bit 0x200000, mapped to message bit 0x2 when building.
			return ((bitField0_ & 0x00200000) != 0);
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 * @return The selbsteinrichtungZertifikat.
		 */
		public com.galrono.kastra.grpc.v1.Certificate getSelbsteinrichtungZertifikat() {
			// Never returns null; reads the nested builder when it exists, otherwise the plain
			// field or the default.
			if (selbsteinrichtungZertifikatBuilder_ == null) {
				return selbsteinrichtungZertifikat_ == null
						? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
						: selbsteinrichtungZertifikat_;
			} else {
				return selbsteinrichtungZertifikatBuilder_.getMessage();
			}
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 */
		public Builder setSelbsteinrichtungZertifikat(com.galrono.kastra.grpc.v1.Certificate value) {
			if (selbsteinrichtungZertifikatBuilder_ == null) {
				if (value == null) {
					throw new NullPointerException();
				}
				selbsteinrichtungZertifikat_ = value;
			} else {
				selbsteinrichtungZertifikatBuilder_.setMessage(value);
			}
			bitField0_ |= 0x00200000;
			onChanged();
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 */
		public Builder setSelbsteinrichtungZertifikat(com.galrono.kastra.grpc.v1.Certificate.Builder builderForValue) {
			if (selbsteinrichtungZertifikatBuilder_ == null) {
				selbsteinrichtungZertifikat_ = builderForValue.build();
			} else {
				selbsteinrichtungZertifikatBuilder_.setMessage(builderForValue.build());
			}
			bitField0_ |= 0x00200000;
			onChanged();
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 */
		public Builder mergeSelbsteinrichtungZertifikat(com.galrono.kastra.grpc.v1.Certificate value) {
			if (selbsteinrichtungZertifikatBuilder_ == null) {
				// Merges field by field only into a present, non-default certificate; otherwise
				// the incoming value replaces the field.
				if (((bitField0_ & 0x00200000) != 0) && selbsteinrichtungZertifikat_ != null
						&& selbsteinrichtungZertifikat_ != com.galrono.kastra.grpc.v1.Certificate
								.getDefaultInstance()) {
					getSelbsteinrichtungZertifikatBuilder().mergeFrom(value);
				} else {
					selbsteinrichtungZertifikat_ = value;
				}
			} else {
				selbsteinrichtungZertifikatBuilder_.mergeFrom(value);
			}
			if (selbsteinrichtungZertifikat_ != null) {
				bitField0_ |= 0x00200000;
				onChanged();
			}
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 */
		public Builder clearSelbsteinrichtungZertifikat() {
			bitField0_ = (bitField0_ & ~0x00200000);
			selbsteinrichtungZertifikat_ = null;
			if (selbsteinrichtungZertifikatBuilder_ != null) {
				selbsteinrichtungZertifikatBuilder_.dispose();
				selbsteinrichtungZertifikatBuilder_ = null;
			}
			onChanged();
			return this;
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 */
		public com.galrono.kastra.grpc.v1.Certificate.Builder getSelbsteinrichtungZertifikatBuilder() {
			// Getting the nested builder marks the field present, as with the webmail certificate.
			bitField0_ |= 0x00200000;
			onChanged();
			return internalGetSelbsteinrichtungZertifikatFieldBuilder().getBuilder();
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 */
		public com.galrono.kastra.grpc.v1.CertificateOrBuilder getSelbsteinrichtungZertifikatOrBuilder() {
			if (selbsteinrichtungZertifikatBuilder_ != null) {
				return selbsteinrichtungZertifikatBuilder_.getMessageOrBuilder();
			} else {
				return selbsteinrichtungZertifikat_ == null
						? com.galrono.kastra.grpc.v1.Certificate.getDefaultInstance()
						: selbsteinrichtungZertifikat_;
			}
		}
		/**
		 * <code>optional .kastra.v1.Certificate selbsteinrichtung_zertifikat = 22;</code>
		 */
		private SingleFieldBuilder<com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder> internalGetSelbsteinrichtungZertifikatFieldBuilder() {
			// Seeds the nested builder with the current or default certificate and clears the
			// plain field.
			if (selbsteinrichtungZertifikatBuilder_ == null) {
				selbsteinrichtungZertifikatBuilder_ = new SingleFieldBuilder<com.galrono.kastra.grpc.v1.Certificate, com.galrono.kastra.grpc.v1.Certificate.Builder, com.galrono.kastra.grpc.v1.CertificateOrBuilder>(
						getSelbsteinrichtungZertifikat(), getParentForChildren(), isClean());
				selbsteinrichtungZertifikat_ = null;
			}
			return selbsteinrichtungZertifikatBuilder_;
		}

		private Object mailprogrammHostname_ = "";
		/**
		 * <code>string mailprogramm_hostname = 23;</code>
		 * @return The mailprogrammHostname.
		 */
		public String getMailprogrammHostname() {
			// Decodes stored bytes once and caches the String, like getName.
			Object ref = mailprogrammHostname_;
			if (!(ref instanceof String)) {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				mailprogrammHostname_ = s;
				return s;
			} else {
				return (String) ref;
			}
		}
		/**
		 * <code>string mailprogramm_hostname = 23;</code>
		 * @return The bytes for mailprogrammHostname.
		 */
		public ByteString getMailprogrammHostnameBytes() {
			Object ref = mailprogrammHostname_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				mailprogrammHostname_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		/**
		 * <code>string mailprogramm_hostname = 23;</code>
		 * @param value The mailprogrammHostname to set.
		 * @return This builder for chaining.
		 */
		public Builder setMailprogrammHostname(String value) {
			if (value == null) {
				throw new NullPointerException();
			}
			mailprogrammHostname_ = value;
			bitField0_ |= 0x00400000;
			onChanged();
			return this;
		}
		/**
		 * <code>string mailprogramm_hostname = 23;</code>
		 * @return This builder for chaining.
		 */
		public Builder clearMailprogrammHostname() {
			mailprogrammHostname_ = getDefaultInstance().getMailprogrammHostname();
			bitField0_ = (bitField0_ & ~0x00400000);
			onChanged();
			return this;
		}
		/**
		 * <code>string mailprogramm_hostname = 23;</code>
		 * @param value The bytes for mailprogrammHostname to set.
		 * @return This builder for chaining.
		 */
		public Builder setMailprogrammHostnameBytes(ByteString value) {
			if (value == null) {
				throw new NullPointerException();
			}
			// Rejects invalid UTF-8 before storing, as the other byte setters do.
			checkByteStringIsUtf8(value);
			mailprogrammHostname_ = value;
			bitField0_ |= 0x00400000;
			onChanged();
			return this;
		}

		// @@protoc_insertion_point(builder_scope:kastra.v1.MailDomain)
	}

	// @@protoc_insertion_point(class_scope:kastra.v1.MailDomain)
	private static final com.galrono.kastra.grpc.v1.MailDomain DEFAULT_INSTANCE;
	static {
		// Created during class initialization with every field at its default; newBuilder,
		// getDefaultInstance and mergeFrom's identity check all rely on this single instance.
		DEFAULT_INSTANCE = new com.galrono.kastra.grpc.v1.MailDomain();
	}

	/**
	 * Always the same object, so comparing a message against it with == is a valid test for "all
	 * defaults".
	 */
	public static com.galrono.kastra.grpc.v1.MailDomain getDefaultInstance() {
		return DEFAULT_INSTANCE;
	}

	/**
	 * Shared, stateless parser: each call merges into a fresh Builder and returns buildPartial
	 * without an initialization check, which for this type always passes anyway.
	 */
	private static final Parser<MailDomain> PARSER = new AbstractParser<MailDomain>() {
		@Override
		public MailDomain parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			Builder builder = newBuilder();
			try {
				builder.mergeFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				// The partly filled message is attached to the exception, so a caller can see what
				// was read before the error.
				throw e.setUnfinishedMessage(builder.buildPartial());
			} catch (UninitializedMessageException e) {
				// Converted into an InvalidProtocolBufferException so callers handle a single
				// exception type, again carrying the partial message.
				throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
			} catch (IOException e) {
				// Any other I/O failure is wrapped too, with the partial message attached.
				throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
			}
			return builder.buildPartial();
		}
	};

	/**
	 * Returns the same PARSER that the static parseFrom overloads use.
	 */
	public static Parser<MailDomain> parser() {
		return PARSER;
	}

	@Override
	public Parser<MailDomain> getParserForType() {
		return PARSER;
	}

	@Override
	public com.galrono.kastra.grpc.v1.MailDomain getDefaultInstanceForType() {
		return DEFAULT_INSTANCE;
	}

}
