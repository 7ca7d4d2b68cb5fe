/*
 * Holds one customer's id, plan name, plan code and an integer unlimited value, all filled through
 * the constructor; id, name and code can be replaced later through setters.
 */
package jp.prirevia.umobile.net;

/**
 * ユーザー情報
 *
 */
public class UserInfo
{
    private String customer_id;
    private String plan_name;
    private String plan_code;
    /**
     * Has no setter, so it keeps the value passed to the constructor.
     */
    private int unlimited;

    /**
     * コンストラクタ
     * @param id
     * @param name
     * @param code
     * @param unlimited
     */
    public UserInfo(String id, String name, String code, int unlimited)
    {
        this.customer_id = id;
        this.plan_name = name;
        this.plan_code = code;
        this.unlimited = unlimited;
    }
    
    public void setId(String id)
    {
        customer_id = id;
    }
    public String getId()
    {
        return customer_id;
    }

    public void setName(String name)
    {
        plan_name = name;
    }
    public String getName()
    {
        return plan_name;
    }

    public void setCode(String code)
    {
        plan_code = code;
    }
    public String getCode()
    {
        return plan_code;
    }

    public int getUnlimited()
    {
        return unlimited;
    }
}
