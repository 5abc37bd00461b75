/*
 * Fields mirror a media-list response's keys: an id plus directories, each holding file entries.
 */
package io.live4.camera.gopro;

public class GPMediaList {
    public String id;
    public GPDirectory[] media;

    public class GPDirectory {
        public String d;
        public GPfs[] fs;
    }

    public class GPfs {
        public String ls;
        public String n;
        public String s;
    }
}
