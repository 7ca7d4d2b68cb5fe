package jp.prirevia.umobile.net;

/**
 * 利用明細
 *
 */
public class Usage
{
    /** 年 */
    private int year;

    /** 月 */
    private int month;
    
    /** 通信量 */
    private long bytes;
    
    /**
     * コンストラクタ
     * @param year
     * @param month
     * @param bytes
     */
    public Usage(int year, int month, long bytes)
    {
        this.year = year;
        this.month = month;
        this.bytes = bytes;
    }
    
    /**
     * 年を取得する
     * @return year
     */
    public int getYear() {
        return year;
    }

    /**
     * 月を取得する
     * @return month
     */
    public int getMonth() {
        return month;
    }
    
    /**
     * 通信量を取得する
     * @return bytes
     */
    public long getBytes()
    {
        return bytes;
    }
    
    /**
     * 年月を取得する
     * @return int
     */
    public int getYearMonthValue()
    {
        // Year and zero-based month packed into one int. For example, year 2014, month 3 gives
        // 201402. For months 1..12 the values sort in calendar order.
        return (year * 100) + (month - 1);
    }
}
