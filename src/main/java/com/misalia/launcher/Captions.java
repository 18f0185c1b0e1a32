/*
 * Captions holds one table whose rows pair a lookup key with an English and a Japanese text. It
 * turns that table into the two-column key/text array that ListResourceBundle expects, using one
 * language column. The base bundle and both locale subclasses build their contents by calling
 * prepareLocalizedContents with a column index, and the base bundle uses English. Some texts carry
 * numbered placeholders such as [%1] and [%2], which fill the same role in both languages.
 */
package com.misalia.launcher;

import java.util.ListResourceBundle;

public final class Captions extends ListResourceBundle {
    // Column indexes of the localized texts in each row of captions.
    protected static final int ENGLISH = 1;
    protected static final int JAPANESE = 2;

    /**
     * Each key constant labels a row in captions and is also the string used for bundle lookups,
     * so a row and its lookups stay matched through the constant rather than through a repeated
     * literal.
     */
    static final String MSG_INVOKE_BY_DOUBLE_CLICKING_FPLP_FILE =
            "msg.invoke.by.double.clicking.fplp.file";
    static final String MSG_VERSION_INCONSISTENCY =
            "msg.version.inconsistency";
    static final String MSG_FAILED_READING_FPLP =
            "msg.failed.reading.fplp";
    static final String MSG_INVALID_FPLP =
            "msg.invalid.fplp";
    static final String MSG_FAILED_READING_FPLS =
            "msg.failed.reading.fpls";
    static final String MSG_EXCEPTION_ENCOUNTERED =
            "msg.exception.encountered";
    static final String MSG_FAILED_INVOKING_CLIENT =
            "msg.failed.invoking.client";
    static final String MSG_INVALID_JAR =
            "msg.invalid.jar";

    static final String MSG_AUTHENTICATION_REQUESTED =
            "msg.authentication.requested";
    static final String DIALOG_TITLE_PROXY_AUTH =
            "dialog.title.proxy.auth";
    static final String TITLE_USER_NAME =
            "title.user.name";
    static final String TITLE_PASSWORD =
            "title.password";
    static final String TITLE_SAVE_CREDENTIAL =
            "title.save.credential";

    /**
     * Returns the shared static array rather than a copy; ListResourceBundle reads it when it
     * builds its lookup table.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row must hold exactly three entries, in the order key, then the ENGLISH column, then
     * the JAPANESE column. A shorter row makes prepareLocalizedContents throw
     * ArrayIndexOutOfBoundsException for the missing column. Placeholder numbers let word order
     * differ per language: MSG_AUTHENTICATION_REQUESTED shows [%2] before [%1] in English, while
     * the Japanese text reverses that order.
     */
    private static final Object[][] captions = {
        { MSG_INVOKE_BY_DOUBLE_CLICKING_FPLP_FILE,
          "The fusion_place client starts by double-clicking a file with .fplp extension." ,
          "拡張子 .fplp のファイルをダブルクリックすれば、fusion_place クライアントが起動します。" },
        { MSG_VERSION_INCONSISTENCY,
          "Runtime environment version inconsistency.\n"
          + "\tRequired for this server : [%1] or later\n"
          + "\tActual : [%2]." ,
          "fusion_place実行環境のバージョンが不適切です。\n"
          + "\tサーバから要求されているバージョン：[%1] 以降\n"
          + "\t実際のバージョン：[%2]" },
        { MSG_FAILED_READING_FPLP,
          "Failed reading .fplp :\n[%1]" ,
          ".fplp ファイルの読み込みに失敗しました:\n[%1]"},
        { MSG_INVALID_FPLP,
          "'[%1]' entry not found in:\n[%2]" ,
          ".fplp ファイルに '[%1]' エントリがありません。ファイル名は以下の通りです：\n[%2]" },
        { MSG_FAILED_READING_FPLS,
          "fusion_place launch specification not downloadable from the server.\n"
          + "  Server: [%1]\n"
          + "  Client: [%2]\n"
          + "Some of the possible causes are as following:\n"
          + "  (1) The server is not up and running.\n"
          + "  (2) This computer is not connected to the network.\n"
          + "  (3) Proxy server authentication canceled.\n"
          + "  (4) Inappropriate proxy setting prevents communication with the server.\n"
          + "  (5) The fplp file is invalid." ,
          "fusion_place 起動仕様のダウンロードに失敗しました。\n"
          + " サーバ：[%1]\n"
          + " クライアント：[%2]\n"
          + "以下のような可能性があります：\n"
          + "  (1) サーバが起動していない。\n"
          + "  (2) ネットワークに接続されていない。\n"
          + "  (3) プロキシサーバ認証がキャンセルされた。\n"
          + "  (4) プロキシ設定が不適切でサーバと通信出来ない。\n"
          + "  (5) fplpファイルが誤っている。" },
        { MSG_EXCEPTION_ENCOUNTERED,
          "Exception encountered. Please see details in the fusionplace-syserr.launcher.yyyy-mm-dd.log.",
          "例外が発生しました。 ファイル fusionplace-syserr.launcher.yyyy-mm-dd.log に詳細が記録されています。" },
        { MSG_FAILED_INVOKING_CLIENT,
          "Failed starting up a fusion_place client. Command line is in the fusionplace-syserr.launcher.yyyy-mm-dd.log file.",
          "fusion_place クライアントの起動に失敗しました。 ファイル fusionplace-syserr.launcher.yyyy-mm-dd.log にコマンドラインが記録されています。" },
        { MSG_AUTHENTICATION_REQUESTED,
          "Proxy server \"[%2]\" at [%1] \n"
          + "is requesting authentication.\n"
          + "Please provide your user name and password for this server." ,
          "[%1] のプロキシサーバ「[%2]」が\n"
          + "認証を要求しています。\n"
          + "ユーザ名とパスワードを入力して下さい。" },
        { MSG_INVALID_JAR,
          "Failed to verify jar file \"[%1]\". \n"
          + "This file might be falsified. " ,
          "jarファイル \"[%1]\" の検証に失敗しました。\n"
          + "同ファイルは改ざんされている可能性があります。" },
        { DIALOG_TITLE_PROXY_AUTH,
          "Proxy Server Authentication",
          "プロキシサーバ認証" },
        { TITLE_USER_NAME,
          " User name : ",
          "\u3000ユーザ名 ： " },
        { TITLE_PASSWORD,
          " Password : ",
          "\u3000パスワード ： "},
        { TITLE_SAVE_CREDENTIAL,
          "Save the user name and the password",
          "ユーザ名とパスワードを保存"},
    };

    /**
     * This field must stay below captions, because static initializers run in source order and
     * prepareLocalizedContents reads captions; above it, captions would still be null and class
     * initialization would fail with a NullPointerException.
     */
    private static final Object[][] contents = prepareLocalizedContents(ENGLISH);

    /**
     * Builds a new captions.length by 2 array and copies references only, so the strings
     * themselves are shared. For example, localeIndex 2 turns the MSG_INVALID_JAR row into
     * {"msg.invalid.jar", its Japanese text}. Index 0 would pair each key with itself, and any
     * index of 3 or more throws.
     */
    protected static final Object[][] prepareLocalizedContents(int localeIndex) {
        Object[][] result = new Object[captions.length][2];
        for (int i = 0; i < captions.length; ++i) {
            result[i][0] = captions[i][0];
            result[i][1] = captions[i][localeIndex];
        }
        return result;
    }
}
