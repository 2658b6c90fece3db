/*
 * Counts and deletes user privacy data (browser history, bookmarks and suggestions, clipboard
 * text, saved search histories held by other apps' providers, and external-storage image
 * thumbnails), mostly through the content resolver. getDataAction and clearDataAction map a
 * PrivacyType to the matching count or clean method. Their object argument is only used for
 * CLIPBOARD, where it must be a ClipboardManager. Instance and static methods all read one static
 * Context, which is set only by the constructor, so an instance must exist before any static
 * method runs. Each content-provider call sits inside a try/catch, so a missing provider or a
 * refused permission gives a count of 0 or does nothing.
 */
package com.cydalin.mobilego.process.logic;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.SearchRecentSuggestions;
import android.text.ClipboardManager;

import com.cydalin.mobilego.process.bean.CleanDataEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CleanManager {
    /**
     * Static and reassigned by every constructor call, so the Context passed to the most recent
     * constructor is the one every method uses.
     */
    private static Context context;
    private static CleanManager cleanManager;

    /**
     * Public, so calling it directly replaces the shared Context even while getInstance keeps
     * returning an older instance.
     */
    public CleanManager(Context context) {
        CleanManager.context = context;
    }

    /**
     * Creates the instance lazily on the first call; the context passed to later calls is ignored.
     */
    public synchronized static CleanManager getInstance(Context context) {
        if (cleanManager == null) {
            cleanManager = new CleanManager(context);
        }
        return cleanManager;
    }

    /**
     * Returns how many items of the given kind exist; a type with no case here falls through the
     * switch and gives 0.
     */
    public int getDataAction(CleanDataEnum.PrivacyType type, Object object) {
        int count = 0;
        switch (type) {
            case BROWSER_HISTORY:
                count = getBrowserhistoryCount();
                break;
            case BROWSER_BOOKMARK:
                count = getBrowserMarkCount();
                break;
            case BROWSER_SUGGESTIONS:
                count = getBrowserSuggestionsCount();
                break;
            case CLIPBOARD:
                // The object is cast to ClipboardManager with no catch, so any other type throws
                // ClassCastException to the caller.
                count = getClipboardCount(object);
                break;
            case GMAIL_HISTORY:
                count = getGmailHistoryCount();
                break;
            case GOOGL_EMAP_HISTORY:
                count = getGoogleMapHistoryCount();
                break;
            case MARKET_HISTORY:
                count = getMarketHistoryCount();
                break;
        }
        return count;
    }

    /**
     * Counterpart of getDataAction with the same type-to-method pairing; a type with no case does
     * nothing.
     */
    public void clearDataAction(CleanDataEnum.PrivacyType type, Object object) {
        switch (type) {
            case BROWSER_HISTORY:
                cleanBrowserHistory();
                break;
            case BROWSER_BOOKMARK:
                cleanBrowserMark();
                break;
            case BROWSER_SUGGESTIONS:
                cleanBrowserSuggestions();
                break;
            case CLIPBOARD:
                cleanClipboard(object);
                break;
            case GMAIL_HISTORY:
                cleanGmailHistory();
                break;
            case GOOGL_EMAP_HISTORY:
                cleanGoogleMapHistory();
                break;
            case MARKET_HISTORY:
                cleanMarketHistory();
                break;
        }
    }

    // 清零
    public void cleanBrowserHistory() {
        try {
            // History and bookmarks are read from the same bookmarks URI and told apart only by
            // the bookmark column, so selecting bookmark = 0 removes visited pages while leaving
            // saved bookmarks.
            Uri allHistoryVisited = Uri.parse("content://browser/bookmarks");
            context.getContentResolver().delete(allHistoryVisited, "bookmark = 0",
                    null);
        } catch (Exception e) {
        }
    }

    public void cleanBrowserMark() {
        try {
            Uri allBookMarks = Uri.parse("content://browser/bookmarks");
            context.getContentResolver().delete(allBookMarks, "bookmark = 1",
                    null);
        } catch (Exception e) {
        }
    }

    public void cleanBrowserSuggestions() {
        try {
            // A null selection deletes every row behind this URI.
            Uri suggestions = Uri.parse("content://browser/suggestions");
            context.getContentResolver().delete(suggestions, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same URI and selection as cleanBrowserHistory, so the count matches what that
     * method would delete.
     */
    public int getBrowserhistoryCount() {
        int count = 0;
        Uri allHistoryVisited = Uri.parse("content://browser/bookmarks");
        try {
            Cursor cursor = context.getContentResolver().query(allHistoryVisited, null,
                    "bookmark = 0", null, null);
            if (cursor != null) {
                // The count is the number of matching rows; a null cursor or a thrown exception
                // leaves it at 0.
                count = cursor.getCount();
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * 获取浏览器书签
     */
    public int getBrowserMarkCount() {
        int count = 0;
        Uri allBookMarks = Uri.parse("content://browser/bookmarks");
        try {
            Cursor cursor = context.getContentResolver().query(allBookMarks, null,
                    "bookmark = 1", null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * 获取浏览器搜索建议
     */
    public int getBrowserSuggestionsCount() {
        int count = 0;
        Uri suggestions = Uri.parse("content://browser/suggestions");
        try {
            Cursor cursor = context.getContentResolver().query(suggestions, null, null, null,
                    null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * 获取GoogleMarket
     */
    public static int getMarketHistoryCount() {
        // Static, so it relies on the Context stored by an earlier constructor call; without one
        // the resulting exception is caught and 0 is returned.
        int count = 0;
        try {
            Uri suggestions = Uri
                    .parse("content://com.android.vending.SearchRecentSuggestionsProvider/history");
            Cursor cursor = context.getContentResolver()
                    .query(suggestions, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * 查询Gmail的历史记录
     */
    public static int getGmailHistoryCount() {
        // Declared outside the try, so a failed query leaves it null and the method falls through
        // to return 0.
        Cursor cursor = null;
        Uri suggestions = Uri
                .parse("content://com.google.android.gmail.SuggestionProvider/history");
        try {
            cursor = context.getContentResolver().query(suggestions, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;

    }

    /**
     * GoogleMap历史记录
     */
    public static int getGoogleMapHistoryCount() {
        Cursor cursor = null;
        Uri suggestions = Uri
                .parse("content://com.google.android.maps.SearchHistoryProvider/history");
        try {
            cursor = context.getContentResolver().query(suggestions, null, null, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    /**
     * 剪贴板
     */
    public int getClipboardCount(Object object) {
        // Returns 0 or 1, since the clipboard is only checked for whether it holds text.
        ClipboardManager cp = (ClipboardManager) object;
        int count = 0;
        if (cp.hasText()) {
            count = 1;
        }
        return count;
    }

    public static void cleanClipboard(Object object) {
        ClipboardManager cp = (ClipboardManager) object;
        // Overwrites the clip with an empty string instead of removing it.
        cp.setText("");
    }

    public static void cleanGmailHistory() {
        try {
            // clearHistory removes the saved queries of the provider with this authority;
            // DATABASE_MODE_QUERIES is the mode this helper is built with.
            SearchRecentSuggestions searchSuggest = new SearchRecentSuggestions(context,
                    "com.google.android.gmail.SuggestionProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            searchSuggest.clearHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cleanGoogleMapHistory() {
        try {
            SearchRecentSuggestions searchSuggest = new SearchRecentSuggestions(
                    context, "com.google.android.maps.SearchHistoryProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            searchSuggest.clearHistory();

            // After clearHistory, also deletes every row at the same history URI that
            // getGoogleMapHistoryCount queries.
            Uri suggest = Uri
                    .parse("content://com.google.android.maps.SearchHistoryProvider/history");
            context.getContentResolver().delete(suggest, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cleanMarketHistory() {
        try {
            SearchRecentSuggestions searchSuggest = new SearchRecentSuggestions(
                    context, "com.google.android.finsky.RecentSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            searchSuggest.clearHistory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Number of image thumbnails on external storage
     */
    public int getThumbnailCount() {
        Cursor cursor = null;
        // Only the row count is used here; the projection just limits the columns fetched.
        String[] Projection = new String[]{Thumbnails.IMAGE_ID, Thumbnails.DATA};
        // call system find Thumbnails
        try {
            cursor = context.getContentResolver().query(
                    Thumbnails.EXTERNAL_CONTENT_URI, Projection, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            return cursor.getCount();
        }
        return 0;
    }

    /**
     * Collects the DATA column, the file path of each thumbnail row; if the query returns null,
     * moveToNext throws, the exception is caught and an empty list is returned.
     */
    public List<String> getThumbnailPath() {
        List<String> list = new ArrayList<String>();
        String[] Projection = new String[]{Thumbnails.IMAGE_ID, Thumbnails.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    Thumbnails.EXTERNAL_CONTENT_URI, Projection, null, null, null);
            while (cursor.moveToNext()) {
                String data = cursor.getString(cursor
                        .getColumnIndexOrThrow(Thumbnails.DATA));
                list.add(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return list;
    }

    /**
     * Adds up the byte length of each listed path that still exists and skips missing files; for
     * example, files of 2048 and 1024 bytes plus one missing path give 3072.
     */
    public long getThumbnailSize(List<String> list) {
        long length = 0;
        try {
            for (int i = 0; i < list.size(); i++) {
                File fl = new File(list.get(i));
                if (fl.exists())
                    length += fl.length();
            }
        } catch (Exception e) {

        }
        return length;
    }

    public void cleanThumbnail() {
        try {
            Uri uri = Thumbnails.EXTERNAL_CONTENT_URI;
            // Null selection, so every thumbnail row on external storage is deleted.
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
        }
    }
}
