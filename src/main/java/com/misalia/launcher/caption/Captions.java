/*
 * Maps message keys to English or Japanese texts and fills numbered placeholders in them. One
 * table holds each key with both texts, and prepareLocalizedContents cuts one language column from
 * it into the key/text pairs that the English and Japanese bundles return. At class initialization
 * the default locale's language picks a bundle once, and every getMessage and getCaption call
 * reads from that bundle. The localized bundles call back into this class while it is still
 * initializing.
 */
package com.misalia.launcher.caption;

import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

public final class Captions extends ListResourceBundle {	
	
	/**
	 * Set once in the static block below, so a later change of the default locale does not switch
	 * the language used by getMessage or getCaption.
	 */
	private static final ResourceBundle resourceBundle;
	/**
	 * Client is unspecified.
	 */
	public static final String MSG_CLIENT_UNSPECIFIED					= "msg.client.unspecified";
	
	/**
	 * Launcher version inconsistency.
	 */
	public static final String MSG_VERSION_INCONSISTENCY				= "msg.version.inconsistency";
	
	/**
	 * Failed reading fplp file.
	 */
	public static final String MSG_FAILED_READING_FPLP					= "msg.failed.reading.fplp";
	
	/**
	 * Fail for invalid platform.
	 */
	public static final String MSG_INVALID_PLATFORM					= "msg.invalid.platform";	
	
	/**
	 * Invalid parameter in fplp file.
	 */
	public static final String MSG_INVALID_FPLP							= "msg.invalid.fplp";
	
	/**
	 * Invalid parameter in URL.
	 */
	public static final String MSG_INVALID_URL_PARAMETER				= "msg.invalid.url.parameter";
	/**
	 * Invalid client parameter.
	 */
	public static final String MSG_INVALID_CLIENT						= "msg.invalid.client";
	
	/**
	 * Failed reading fpls file.
	 */
	public static final String MSG_FAILED_READING_FPLS					= "msg.failed.reading.fpls";
	
	/**
	 * Exception encountered.
	 */
	public static final String MSG_EXCEPTION_ENCOUNTERED				= "msg.exception.encountered";
	
	/**
	 * Failure invoking client.
	 */
	public static final String MSG_FAILED_INVOKING_CLIENT				= "msg.failed.invoking.client";
	
	/**
	 * Connection failure about client terminate.
	 */
	public static final String MSG_FAILED_CONNECTING_CLIENT				= "msg.failed.connecting.client";
	
	/**
	 * Invalid jar file.
	 */
	public static final String MSG_INVALID_JAR							= "msg.invalid.jar";
	
	/**
	 * Authentication requested.
	 */
	public static final String MSG_AUTHENTICATION_REQUESTED			    = "msg.authentication.requested";
	
	/**
	 * Excel link execution failure.
	 */
	public static final String MSG_FAILED_EXECUTING_EXCEL_LINK_COMMAND	= "msg.excel.link.executing.failed";
      
	/**
	 * Proxy server authentication as dialog title.
	 */
	public static final String DIALOG_TITLE_PROXY_AUTH 					= "dialog.title.proxy.auth";
	
	/**
	 * User name.
	 */
	public static final String TITLE_USER_NAME							= "title.user.name";
	
	/**
	 * Password.
	 */
	public static final String TITLE_PASSWORD 							= "title.password";
	
	/**
	 * Save credential.
	 */
	public static final String TITLE_SAVE_CREDENTIAL 					= "title.save.credential";
	/**
	 * Column indexes into each captions row: index 0 is the key, 1 the English text and 2 the
	 * Japanese text.
	 */
	protected static final int ENGLISH = 1;
	protected static final int JAPANESE = 2;
	
	// Must be initialized before the resource bundle is loaded, since the localized bundles read it.
	private static final Object[][] captions = {
			{MSG_CLIENT_UNSPECIFIED, 
				"Please launch the fusion_place client from fusion_place Menu Page or double-click a file with .fplp extension.",  
				"fusion_place メニューページから、もしくは拡張子 .fplp のファイルをダブルクリックして、fusion_place クライアントが起動します。"},
			{MSG_VERSION_INCONSISTENCY,
				"Runtime environment version inconsistency.\n\tRequired for this server : [%1] or later\n\tActual : [%2].",
				"fusion_place実行環境のバージョンが不適切です。\n\tサーバから要求されているバージョン：[%1] 以降\n\t実際のバージョン：[%2]"},
	        {MSG_FAILED_READING_FPLP,
	        	"Failed reading .fplp :\n[%1]",
	        	".fplp ファイルの読み込みに失敗しました:\n[%1]"},
	  	    {MSG_INVALID_PLATFORM,
	  	    	"'Failed with unsupported platform :[%1]",
	  	    	"プラットフォームが未対応のため起動失敗しました：[%1]"},
	        {MSG_INVALID_FPLP,
				"'[%1]' entry not found in:\n[%2]",
				".fplp ファイルに '[%1]' エントリがありません。ファイル名は以下の通りです：\n[%2]"},
			{MSG_INVALID_URL_PARAMETER,
				"'[%1]' entry not found in fusionplace Url:\n[%2]",
				".fplp fusionplace URLに '[%1]' エントリがありません。fusionplace URLは以下の通りです：\n[%2]"},
			{MSG_INVALID_CLIENT,
				"Failed launching client: '[%1]'. The client must be a fplp file or a URL.",
				"クライアントの起動に失敗しました： '[%1]'。クライアントは fplp ファイルまたは URL である必要があります。"},
	        {MSG_FAILED_READING_FPLS,
	        	"fusion_place launch specification not downloadable from the server.\n  Server: [%1]\n  Client: [%2]\nSome of the possible causes are as following:\n  (1) The server is not up and running.\n  (2) This computer is not connected to the network.\n  (3) Proxy server authentication canceled.\n  (4) Inappropriate proxy setting prevents communication with the server.\n  (5) The fplp file is invalid.",
	        	"fusion_place 起動仕様のダウンロードに失敗しました。\n サーバ：[%1]\n クライアント：[%2]\n以下のような可能性があります：\n  (1) サーバが起動していない。\n  (2) ネットワークに接続されていない。\n  (3) プロキシサーバ認証がキャンセルされた。\n  (4) プロキシ設定が不適切でサーバと通信出来ない。\n  (5) fplpファイルが誤っている。"},
	        {MSG_EXCEPTION_ENCOUNTERED,
	        	"Exception encountered. Please see details in the fusionplace-syserr.launcher.yyyy-mm-dd.log.",
	        	"例外が発生しました。 ファイル fusionplace-syserr.launcher.yyyy-mm-dd.log に詳細が記録されています。"},
	        {MSG_FAILED_INVOKING_CLIENT,
	        	"Failed starting up a fusion_place client. Command line is in the fusionplace-syserr.launcher.yyyy-mm-dd.log file.",
	        	"fusion_place クライアントの起動に失敗しました。 ファイル fusionplace-syserr.launcher.yyyy-mm-dd.log にコマンドラインが記録されています。"},
	        {MSG_FAILED_CONNECTING_CLIENT,
	        	"Failed connecting to fusion_place client. Client may have been terminated.",
	        	"fusion_place クライアントへの接続に失敗しました。クライアントが終了した可能性があります。"},
	        {MSG_AUTHENTICATION_REQUESTED,
	        	"Proxy server \"[%2]\" at [%1] \nis requesting authentication.\nPlease provide your user name and password for this server.",
	        	"[%1] のプロキシサーバ「[%2]」が\n認証を要求しています。\nユーザ名とパスワードを入力して下さい。"},
	        {MSG_FAILED_EXECUTING_EXCEL_LINK_COMMAND,
	        	"Failed executing Excel-Link command.",
	        	"Excel-Linkのコマンド実行に失敗しました。"},
	        {MSG_INVALID_JAR,
	        	"Failed to verify jar file \"[%1]\". \nThis file might be falsified. ",
	        	"jarファイル \"[%1]\" の検証に失敗しました。\n同ファイルは改ざんされている可能性があります。"},
	        {DIALOG_TITLE_PROXY_AUTH,
	        	"Proxy Server Authentication",
	        	"プロキシサーバ認証"},
	        {TITLE_USER_NAME,
	        	" User name : ",
		        "　ユーザ名 ： "},
	        {TITLE_PASSWORD,
	        	" Password : ",
		        "　パスワード ： "},
	        {TITLE_SAVE_CREDENTIAL,
	        	"Save the user name and the password",
		        "ユーザ名とパスワードを保存"}	        	        	        	       	         	        
	};
		
	static {
		// Only the language is kept, and any language other than English or Japanese falls back to
		// English. For example, a German default locale gives "de", which is not in the list, so
		// "en" is used. new Locale(localeLang) drops the country, so ja_JP and ja both resolve to
		// the same Japanese bundle.
		final Locale locale = Locale.getDefault();
		String localeLang = locale.getLanguage();
		if(!List.of(Locale.ENGLISH.getLanguage(), Locale.JAPANESE.getLanguage()).contains(locale.getLanguage())) {
			localeLang = Locale.ENGLISH.getLanguage();
		}
		// Loading the localized subclass runs its static initializer, which calls
		// prepareLocalizedContents and reads captions, so captions must already be set when this
		// line runs.
		resourceBundle = ResourceBundle.getBundle(Captions.class.getName(), new Locale(localeLang));
	}
	
	/**
	 * These are the contents of this class when it serves as the base-name bundle: the English
	 * column, built after the static block.
	 */
	private static final Object[][] contents = prepareLocalizedContents(ENGLISH);

	public Object [][] getContents(){
		return contents;
	}
	  
	/**
	 * Builds a new two-column array of key and text, taking the text from the column given by
	 * sequence. For example, sequence 2 turns a row {key, English, Japanese} into {key, Japanese}.
	 * A sequence outside 1 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	protected static final Object[][] prepareLocalizedContents(int sequence){
		final Object[][] result = new Object[captions.length][2];
		for(int i = 0; i < captions.length; i++){
			result[i][0] = captions[i][0];
			result[i][1] = captions[i][sequence];
		}
		return result;
	}

	/**
	 * Replaces each "[%n]" marker, brackets included, with args[n-1], so "Server: [%1]" with "srv"
	 * gives "Server: srv". Markers are matched by number, not position, so a text may put [%2]
	 * before [%1]. Replacements run in turn, so an argument that contains a later marker such as
	 * "[%2]" has that marker replaced too. An unknown code makes getString throw
	 * MissingResourceException, and markers with no matching argument stay in the text.
	 */
	public static String getMessage(String code, String... args) {
		String message = resourceBundle.getString(code);
		for(int i = 0; i < args.length; i++) {
			message = message.replace("[%" + (i + 1) + "]", args[i]);
		}
		return message;
	}
	
	/**
	 * Returns the stored text with any "[%n]" markers left unchanged.
	 */
	public static String getMessage(String code) {
		return resourceBundle.getString(code);
	}
	
	/**
	 * Does the same lookup and substitution as getMessage, under a name used for titles and field
	 * labels.
	 */
	public static String getCaption(String code, String... args) {
		return getMessage(code, args);
	}
	
	public static String getCaption(String code) {
		return getMessage(code);
	}
}
