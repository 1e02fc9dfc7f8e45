/*
 * Holds one invitation to a chat group: the group id and name, the invited account's uid, alias
 * and protocol, and the sender's id and display name. All fields are set once in the constructor.
 * Equality and hashing use only the group id, account uid, protocol and sender, so two invitations
 * to the same group for the same account from the same sender count as one, even if the names
 * differ.
 */
package com.valdalia.iwi.data;

public class GroupInvitation {
    private final String gid;
    private final String auid;
    private final Proto proto;
    private final String display;
    private final String from;
    private final String from_display;
    private final String account_alias;

    /**
     * The account alias comes third, before the protocol, which differs from the field order;
     * display holds the group's name.
     */
    public GroupInvitation(String gid, String auid, String account_alias, Proto proto, String display, String from,
            String from_display)
    {
        this.gid = gid;
        this.auid = auid;
        this.account_alias = account_alias;
        this.display = display;
        this.proto = proto;
        this.from = from;
        this.from_display = from_display;
    }

    @Override
    public boolean equals(Object o)
    {

        if (this == o)
        {
            return true;
        }

        if (!(o instanceof GroupInvitation))
        {
            return false;
        }

        // Display names and account alias are left out on purpose, matching hashCode; any null in
        // the compared fields throws.
        return gid.equals(((GroupInvitation)o).gid) && auid.equals(((GroupInvitation)o).auid)
                && proto.equals(((GroupInvitation)o).proto) && from.equals(((GroupInvitation)o).from);
    }

    @Override
    public int hashCode()
    {
        // The fields equals compares.
        int hash = 31 + gid.hashCode();
        hash = 31 * hash + auid.hashCode();
        hash = 31 * hash + proto.hashCode();
        return 31 * hash + from.hashCode();
    }

    public String getAccountAlias()
    {
        return account_alias;
    }

    public String getAuid()
    {
        return auid;
    }

    public String getDisplAlias()
    {
        return display;
    }

    public String getFrom()
    {
        return from;
    }

    public String getFromDisplay()
    {
        return from_display;
    }

    public String getGid()
    {
        return gid;
    }

    /**
     * Returns the same display value as getDisplAlias.
     */
    public String getGroupName()
    {
        return display;
    }

    public Proto getProto()
    {
        return proto;
    }
}
