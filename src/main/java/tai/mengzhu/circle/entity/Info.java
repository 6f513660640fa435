package tai.mengzhu.circle.entity;

/**
 * Progress of one download, written by the download thread and read by the monitor thread.
 */
public class Info {
    public volatile long hadfinishByte;
    public volatile long speed;
    public volatile long totalByte;
}
