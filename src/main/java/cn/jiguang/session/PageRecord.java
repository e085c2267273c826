package cn.jiguang.session;

// How long one page or Activity was shown, in seconds
final class PageRecord {
    final String name;
    final long duration;

    /**
     * Both fields are final, so a record never changes after it is made.
     */
    PageRecord(String name, long duration) {
        this.name = name;
        this.duration = duration;
    }
}
