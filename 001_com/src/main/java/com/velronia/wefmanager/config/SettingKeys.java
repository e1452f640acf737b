/*
 * Gathers configuration setting names as public static final String constants, most of them dotted
 * lowercase keys. As compile-time constants, their text is inlined into any class that uses them,
 * so changing a value takes effect only after every referring class is recompiled.
 */
package com.velronia.wefmanager.config;

/**
 * Only static constants are declared, so nothing here needs an instance or holds state.
 */
public class SettingKeys {

	
	 /**
	  * The string value is what identifies a setting; the field name can be renamed freely, but
	  * editing the text points at a different key.
	  */
	 public static final String homeFolderEncryptedByDefaultKey= "home.folder.encrypted.by.default";
	 public static final String newLoginAlertSubjectKey= "new.login.alert.subject";
	 public static final String disable2faConfigInFooterKey= "disable.2fa.config.in.footer";
	 /**
	  * Keys for counts, days or minutes, like this one and pwd.reset.exp.in.minutes, are still
	  * plain strings; this class fixes neither the type nor the unit of their values.
	  */
	 public static final String minHackAttemptsBeforeBlacklistingKey= "min.hack.attempts.before.blacklisting";
	 public static final String udpPacketSleepTimeKey= "udp.packet.sleep.time";
	 public static final String maxIncorrectPwdAllowedKey= "max.incorrect.pwd.allowed";
	 public static final String deprecateEnhancedBrowserKey= "deprecate.enhanced.browser";
	 public static final String allowMultipleUploadsForCsrfKey= "allow.multiple.uploads.for.csrf";
	 public static final String userLoginStaleDaysKey= "user.login.stale.days";
	 public static final String useCookieForUsageTipKey= "use.cookie.for.usage.tip";
	 public static final String summaryRecordsForRecycleBinKey= "summary.records.for.recycle.bin";
	 public static final String useAdminEmailInFromKey= "use.admin.email.in.from";
	 /**
	  * The key text ends in and.folders, which the field name leaves out, so searches for this
	  * setting should use the string.
	  */
	 public static final String recyclingBinEnabledForNewUsersKey= "recycling.bin.enabled.for.new.users.and.folders";
	 public static final String udpPacketSleepIterationKey= "udp.packet.sleep.iteration";
	 public static final String subjectForPwdResetKey= "subject.for.pwd.reset";
	 public static final String maxIncorrectPwdAllowedForUseridKey= "max.incorrect.pwd.allowed.for.userid";
	 public static final String enableUdpWhenUsingAcceleratedProtocolKey= "enable.udp.when.using.accelerated.protocol";
	 public static final String pwdResetExpInMinutesKey= "pwd.reset.exp.in.minutes";
	 public static final String convertPwdToUtf8ForLdapKey= "convert.pwd.to.utf8.for.ldap";
	 public static final String enableExpForPwdResetKey= "enable.exp.for.pwd.reset";
	 public static final String proactiveDeletionAlertSubjectKey= "proactive.deletion.alert.subject";
	 public static final String saveQsMetaEagerlyKey= "save.qs.meta.eagerly";
	 public static final String skipThreadingWhenReadingRecycleArtifactsKey= "skip.threading.when.reading.recycle.artifacts";
	 public static final String sendAutoCleanupAlertKey= "send.auto.cleanup.alert";
	 public static final String subjectForPwdUpdateKey= "subject.for.pwd.update";
	 public static final String userTutorialVideoUrlKey= "user.tutorial.video.url";
	 public static final String proactiveDeletionAlertDaysKey= "proactive.deletion.alert.days";
	 public static final String dummyReadmeFilenameForMappedDrivesKey= "dummy.readme.filename.for.mapped.drives";
	 public static final String autoCleanupAlertSubjectKey= "auto.cleanup.alert.subject";
	 public static final String cleanPublicLinkCommentsKey= "clean.public.link.comments";
	 public static final String forceResetPwdIfForgotKey= "force.reset.pwd.if.forgot";
	 /**
	  * Digits stand for words inside some keys, such as 4 in this one and 2 in
	  * redirect.2.login.page.after.logout; they are literal parts of the key.
	  */
	 public static final String useShortHandUrl4QuickShareKey= "use.short.hand.url.4.quick.share";
	 public static final String enableCsrfForUploadsKey= "enable.csrf.for.uploads";
	 public static final String processHtmlFilesB4PreviewKey= "process.html.files.b4.preview";
	 public static final String denyPublicLinksForUploadsKey= "deny.public.links.for.uploads";
	 public static final String accessLogsFolderKey= "access.logs.folder";
	 public static final String passwordAlertEmailThresholdKey= "password.alert.email.threshold";
	 public static final String minUserCount4EmbeddedSmtpKey= "min.user.count.4.embedded.smtp";
	 public static final String hideDotFilesInAccessLogKey= "hide.dot.files.in.access.log";
	 public static final String subjectForPwdSendKey= "subject.for.pwd.send";
	 /**
	  * Unlike the others, this key starts with velronia and ends in a camel-case segment, so it
	  * must be kept exactly as written, case included.
	  */
	 public static final String httpsSslProtocolKey= "velronia.https.sslProtocol";
	 public static final String redirect2LoginPageAfterLogoutKey= "redirect.2.login.page.after.logout";
	 public static final String hideWatchdogStatsKey= "hide.watchdog.stats";
	 
}
