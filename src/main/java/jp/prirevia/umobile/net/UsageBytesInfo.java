package jp.prirevia.umobile.net;

/**
 * 利用情報
 *
 */
public class UsageBytesInfo
{
    /** 本日の利用量 */
    private long bytes;
    
    /** 使い放題利用量 */
    private long availableBytes;
    
    /**
     * コンストラクタ
     * @param bytes
     * @param availableBytes
     */
    public UsageBytesInfo(long bytes, long availableBytes)
    {
        // Both values are stored as given. The resolver fills them from the "bytes" and
        // "available_bytes" fields.
        this.bytes = bytes;
        this.availableBytes = availableBytes;
    }
    
    /**
     * 本日の利用量を取得する
     * @return long
     */
    public long getUsageBytes()
    {
        return bytes;
    }
    
    /**
     * 使い放題利用量を取得する
     * @return long
     */
    public long getAvailableBytes()
    {
        return availableBytes;
    }
}
