/*
 * Fetches the lobby XML over HTTP on the calling thread and builds the groups in document order
 * with a pull parser. Each group tag opens a new Entry, and each later game tag becomes a
 * SlidingItem of the latest group. Entry carries a group's title and items through a Parcel, with
 * the items written as a typed list.
 */
package com.lannoria.slidingmenu;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads the lobby's XML and parses it into groups of games:
 * {@code <lobby><group title=".."><game id=".." name=".." icon=".." recommend="true"/></group></lobby>},
 * a game that is an app of its own carrying package and apk instead of id.
 */
public class SlidingXmlParser {

    /**
     * 大厅分组：标题及其游戏
     */
    public static class Entry implements Parcelable {
        public final String title;
        public final ArrayList<SlidingItem> items;

        public Entry(String title) {
            this.title = title;
            items = new ArrayList<SlidingItem>();
        }

        private Entry(Parcel in) {
            title = in.readString();
            // Must use SlidingItem's CREATOR to match writeTypedList in writeToParcel.
            items = in.createTypedArrayList(SlidingItem.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeTypedList(items);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Entry> CREATOR = new Creator<Entry>() {
            @Override
            public Entry createFromParcel(Parcel in) {
                return new Entry(in);
            }

            @Override
            public Entry[] newArray(int size) {
                return new Entry[size];
            }
        };
    }

    public ArrayList<Entry> parse(String url) throws IOException, XmlPullParserException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading may each block the calling thread for up to 10 s.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        InputStream in = conn.getInputStream();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            ArrayList<Entry> groups = new ArrayList<Entry>();
            Entry group = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Only start tags count and end tags are ignored, so a game after a closing group
                // tag still joins that group.
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("group".equals(parser.getName())) {
                    group = new Entry(parser.getAttributeValue(null, "title"));
                    groups.add(group);
                } else if ("game".equals(parser.getName()) && group != null) {
                    group.items.add(readGame(parser));
                }
            }
            return groups;
        } finally {
            // Runs on both the normal return and a parse failure.
            in.close();
            conn.disconnect();
        }
    }

    private SlidingItem readGame(XmlPullParser parser) {
        SlidingItem item = new SlidingItem();
        String id = parser.getAttributeValue(null, "id");
        // A missing id gives 0, while a non-numeric id throws NumberFormatException, which is not
        // among the declared exceptions; other missing attributes stay null.
        item.gameId = id == null ? 0 : Integer.parseInt(id);
        item.name = parser.getAttributeValue(null, "name");
        item.iconUrl = parser.getAttributeValue(null, "icon");
        item.packageName = parser.getAttributeValue(null, "package");
        item.apkUrl = parser.getAttributeValue(null, "apk");
        // Only "true", in any letter case, counts; a missing attribute gives false.
        item.recommend = Boolean.parseBoolean(parser.getAttributeValue(null, "recommend"));
        return item;
    }
}
