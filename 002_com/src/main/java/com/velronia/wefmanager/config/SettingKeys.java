/*
 * Defines string constants that name setting keys, each a dot-separated key, and several values
 * are spelled differently from their constant names, so lookups and searches must use the value
 * exactly.
 */
package com.velronia.wefmanager.config;

/**
 *
 * This class contains keys that are used in settings.
 * 
 */
public class SettingKeys {
	/**
	 * Every field is a public static final String set from a literal, so it is a compile-time
	 * constant that Java inlines into calling classes; a changed value reaches those callers only
	 * after they are recompiled.
	 */
	public final static String DEPRECATE_ENHANCED_BROWSER = "deprecate.enhanced.browser";
	public final static String MAX_INCORRECT_PWD_ALLOWED = "max.incorrect.pwd.allowed";
	public final static String SUBJECT_FOR_PWD_UPDATE = "subject.for.pwd.update";
	public final static String SUBJECT_FOR_PWD_SEND = "subject.for.pwd.send";
	public final static String PROACTIVE_DELETION_ALERT_SUBJECT = "proactive.deletion.alert.subject";
	public final static String MAX_INCORRECT_PWD_ALLOWED_FOR_USERID = "max.incorrect.pwd.allowed.for.userid";
	public final static String DISABLE_2FA_CONFIG_IN_FOOTER = "disable.2fa.config.in.footer";
	public final static String AUTO_CLEANUP_ALERT_SUBJECT = "auto.cleanup.alert.subject";
	public final static String USE_ADMIN_EMAIL_IN_FROM = "use.admin.email.in.from";
	/**
	 * The value writes "for" as "4", unlike the constant name.
	 */
	public final static String USE_SHORT_HAND_URL_FOR_QUICK_SHARE = "use.short.hand.url.4.quick.share";
	public final static String ENABLE_CSRF_FOR_UPLOADS = "enable.csrf.for.uploads";
	/**
	 * The value reads "when.using" where the name says WITH, so a search on the name's wording
	 * will not find the stored key.
	 */
	public final static String ENABLE_UDP_WITH_ACCELERATED_PROTOCOL = "enable.udp.when.using.accelerated.protocol";
	public final static String DENY_PUBLIC_LINKS_FOR_UPLOADS = "deny.public.links.for.uploads";
	public final static String SAVE_QS_META_EAGERLY = "save.qs.meta.eagerly";
	public final static String HIDE_WATCHDOG_STATS = "hide.watchdog.stats";
	public final static String MIN_HACK_ATTEMPTS_BEFORE_BLACKLISTING ="min.hack.attempts.before.blacklisting";
	public final static String SEND_AUTO_CLEANUP_ALERT = "send.auto.cleanup.alert";
	public final static String PASSWORD_ALERT_EMAIL_THRESHOLD ="password.alert.email.threshold";
	public final static String USER_TUTORIAL_VIDEO_URL = "user.tutorial.video.url";
	/**
	 * The value writes "to" as "2", unlike the constant name.
	 */
	public final static String REDIRECT_TO_LOGIN_PAGE_AFTER_LOGOUT ="redirect.2.login.page.after.logout";
	public final static String USER_LOGIN_STALE_DAYS = "user.login.stale.days";
	public final static String DUMMY_README_FILENAME_FOR_MAPPED_DRIVES = "dummy.readme.filename.for.mapped.drives";
	public final static String PWD_RESET_EXP_IN_MINUTES = "pwd.reset.exp.in.minutes";
	public final static String ENABLE_EXP_FOR_PWD_RESET = "enable.exp.for.pwd.reset";
	public final static String CLEAN_PUBLIC_LINK_COMMENTS = "clean.public.link.comments";
	public final static String ALLOW_MULTIPLE_UPLOADS_FOR_CSRF = "allow.multiple.uploads.for.csrf";
	public final static String CONVERT_PWD_TO_UTF8_FOR_LDAP = "convert.pwd.to.utf8.for.ldap";
	public final static String UDP_PACKET_SLEEP_ITERATION = "udp.packet.sleep.iteration";
	public final static String UDP_PACKET_SLEEP_TIME = "udp.packet.sleep.time";
	public final static String ACCESS_LOGS_FOLDER = "access.logs.folder";
	public final static String NEW_LOGIN_ALERT_SUBJECT = "new.login.alert.subject";
	public final static String HIDE_DOT_FILES_IN_ACCESS_LOG = "hide.dot.files.in.access.log";
	public final static String FORCE_RESET_PWD_IF_FORGOT = "force.reset.pwd.if.forgot";
	public final static String PROACTIVE_DELETION_ALERT_DAYS = "proactive.deletion.alert.days";
	public final static String HOME_FOLDER_ENCRYPTED_BY_DEFAULT = "home.folder.encrypted.by.default";
	/**
	 * The value ends in ".and.folders", a part the constant name leaves out.
	 */
	public final static String RECYCLING_BIN_ENABLED_FOR_NEW_USERS = "recycling.bin.enabled.for.new.users.and.folders";
	/**
	 * Unlike the other keys, this value has a two-part prefix and a camel-case final segment,
	 * "sslProtocol".
	 */
	public final static String HTTPS_SSL_PROTOCOL = "velronia.https.sslProtocol";
	public final static String USE_COOKIE_FOR_USAGE_TIP = "use.cookie.for.usage.tip";
	public final static String SUMMARY_RECORDS_FOR_RECYCLE_BIN = "summary.records.for.recycle.bin";
	/**
	 * The value writes "before" as "b4".
	 */
	public final static String PROCESS_HTML_FILES_BEFORE_PREVIEW = "process.html.files.b4.preview";
	/**
	 * The value writes "for" as "4".
	 */
	public final static String MIN_USER_COUNT_FOR_EMBEDDED_SMTP = "min.user.count.4.embedded.smtp";
	public final static String SUBJECT_FOR_PWD_RESET = "subject.for.pwd.reset";
	public final static String SKIP_THREADING_WHEN_READING_RECYCLE_ARTIFACTS = "skip.threading.when.reading.recycle.artifacts";
	
}
