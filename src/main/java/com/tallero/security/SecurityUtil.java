/*
 * Answers authorization questions about a set of principals. Role checks test for singleton
 * principals, while node and house checks read the set's UserPrincipal and compare its node, house
 * or house nodes with the target. getPrivileges picks one of several caller-supplied privilege bit
 * masks by the strongest role present. checkUpdate tests an update's change bits against the const
 * bits and that mask, and names offending bean properties through appendFieldNames. The other
 * helpers derive grantable permissions and full-access nodes, and PermissionChecker logs warnings
 * when a session's user lacks wanted permissions or holds unwanted ones.
 */
package com.tallero.security;

import com.tallero.house.HousePK;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.user.UserPK;
import com.tallero.user.UserPermissions;
import com.sydatro.client.Connection;
import com.sydatro.client.Session;
import com.sydatro.client.security.ChatPrincipal;
import com.sydatro.log.LoggingContext;
import com.sydatro.security.LoginPrincipal;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Set;

public class SecurityUtil
{
    private SecurityUtil()
    {
    }

    public static boolean isAdmin(
        final Set principals)
    {
        return AdminPrincipal.isPresent(principals);
    }
    public static boolean isSystem(
        final Set principals)
    {
        return SystemPrincipal.isPresent(principals);
    }
    public static boolean isSupport(
        final Set principals)
    {
        return SupportPrincipal.isPresent(principals);
    }
    public static boolean isMIS(
        final Set principals)
    {
        return MISPrincipal.isPresent(principals);
    }
    /**
     * Evaluating each class literal below loads that principal class when this class is
     * initialized; the hash comparison only prints a line on an exact match and has no other
     * effect.
     */
    static
    {
        Class[] principals = new Class[]
        {
            ActivationPrincipal.class,
            AdminPrincipal.class,
            CreditExtenderPrincipal.class,
            MISPrincipal.class,
            PasswordChangePrincipal.class,
            SessionRecordPrincipal.class,
            SupportPrincipal.class,
            SystemPrincipal.class,
            UserAuthorizationPrincipal.class,
            UserPrincipal.class,
            ChatPrincipal.class,
            LoginPrincipal.class
        };
        if(Arrays.asList(principals).hashCode() == 0xdeadbeef)
            System.out.println("Extraordinary coincidence detected.");
    }

    public static boolean isNodeSupervisor(
        final Set principals,
        final NodePK nodePK)
    {
        // Every user-scoped check starts from the UserPrincipal in the set; with none present the
        // check answers false rather than failing.
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        if (p == null) return false;
        // Needs both the node-supervisor permission and the user's own node equal to the target,
        // so supervisors of other nodes get false.
        return p.getPermissions().isNodeSupervisor() && p.getNode().equals(nodePK);
    }
    public static boolean isHouseSupervisor(
        final Set principals,
        final HousePK housePK)
    {
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        if (p == null) return false;
        // House overload: needs the house-supervisor permission and the user's house equal to
        // housePK.
        return p.getPermissions().isHouseSupervisor() && p.getHouse().equals(housePK);
    }
    public static boolean isHouseSupervisor(
        final Set principals,
        final NodePK nodePK)
    {
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        if (p == null) return false;
        // Node overload: a house supervisor qualifies for any node among the user's house nodes,
        // not just their own node.
        return p.getPermissions().isHouseSupervisor() && p.getHouseNodes().contains(nodePK);
    }

    public static boolean isSupervisor(
        final Set principals,
        final NodePK nodePK)
    {
        // True for the supervisor of this very node, or for a house supervisor whose house
        // contains it.
        return isNodeSupervisor(principals, nodePK) || isHouseSupervisor(principals, nodePK);
    }
    public static boolean isSupervisor(
        final Set principals,
        final NodePKSet nodePKs)
    {
        // Succeeds on the first node the principals supervise; an empty set yields false.
        for(final NodePK nodePK : nodePKs)
            if(isSupervisor(principals, nodePK)) return true;

        return false;
    }

    public static NodePK getUserNode(final Set principals)
    {
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        // Null when the set holds no UserPrincipal.
        return p == null ? null : p.getNode();
    }
    public static boolean isNodeUser(
        final Set principals,
        final NodePK nodePK)
    {
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        return p != null && p.getNode().equals(nodePK);
    }
    public static boolean isUser(
        final Set principals,
        final UserPK userPK)
    {
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        return p != null && p.getUser().equals(userPK);
    }
    public static boolean isNodeInUsersHouse(
        final Set principals,
        final NodePK nodePK)
    {
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        return p != null && p.getHouseNodes().contains(nodePK);
    }

    public static long getPrivileges(
        final Set principals,
        final NodePKSet nodePKs,
        final long admin,
        final long system,
        final long support,
        final long nodeSupervisor,
        final long nodeUser,
        final long nobody)
    {
        // Returns exactly one of the six masks, taking the first match in the order admin, system,
        // support, then the user's relation to nodePKs. Example: a user on node N without
        // supervisor permissions gets nodeUser for {N, M} but nobody for {M} alone.
        if (SecurityUtil.isAdmin(principals))
        {
            return admin;
        }
        else if (SecurityUtil.isSystem(principals))
        {
            return system;
        }
        else if (SecurityUtil.isSupport(principals))
        {
            return support;
        }
        else
        {
            // Past the three roles a UserPrincipal is mandatory, unlike the boolean checks, which
            // just return false.
            UserPrincipal up = UserPrincipal.getUserPrincipal(principals);
            if (up == null)
                throw new SecurityException("insufficient privileges (no principals found)");
            boolean isNodeSupervisor = up.getPermissions().isNodeSupervisor();
            boolean isHouseSupervisor = up.getPermissions().isHouseSupervisor();
            // Supervisor privileges apply when a node supervisor's own node is among nodePKs, or
            // when keeping only the user's house nodes in nodePKs leaves at least one node, that
            // is, a target lies in the house.
            if ((isNodeSupervisor && nodePKs.contains(up.getNode())) ||
                (isHouseSupervisor && !nodePKs.withRetainAll(up.getHouseNodes()).isEmpty()))
            {
                return nodeSupervisor;
            }
            else if (nodePKs.contains(up.getNode()))
            {
                return nodeUser;
            }
            else
            {
                return nobody;
            }
        }
    }
    /**
     * Checks that the changed fields are not const and are covered by the privileges of the principals.
     */
    public static void checkUpdate(
        final Set principals,
        final NodePK nodePK,
        final long admin,
        final long system,
        final long support,
        final long nodeSupervisor,
        final long nodeUser,
        final long nobody,
        final long constMask,
        final long changeMask,
        final Class beanClass)
    {
        checkUpdate(
            principals,
            new NodePKSet(nodePK),
            admin,
            system,
            support,
            nodeSupervisor,
            nodeUser,
            nobody,
            constMask,
            changeMask,
            beanClass);
    }
    /**
     * Checks that the changed fields are not const and are covered by the privileges of the principals.
     */
    public static void checkUpdate(
        final Set principals,
        final NodePKSet nodePKs,
        final long admin,
        final long system,
        final long support,
        final long nodeSupervisor,
        final long nodeUser,
        final long nobody,
        final long constMask,
        final long changeMask,
        final Class beanClass)
    {
        // Each mask bit stands for one bean property; an empty change mask is rejected before
        // anything else, so a no-op update never passes.
        if (changeMask == 0) throw new IllegalArgumentException("update command rejected because nothing was changed");

        // Const violations are reported before privileges are computed, so a change touching both
        // const and unprivileged fields reports only the const bits, as IllegalArgumentException.
        if ((changeMask & constMask) != 0)
        {
            StringBuffer badFields = new StringBuffer("cannot update const properties");
            SecurityUtil.appendFieldNames(
                badFields,
                beanClass,
                changeMask & constMask);
            throw new IllegalArgumentException(badFields.toString());
        }

        // May itself throw SecurityException when no role or user principal is present.
        long userPrivileges = SecurityUtil.getPrivileges(
            principals,
            nodePKs,
            admin,
            system,
            support,
            nodeSupervisor,
            nodeUser,
            nobody);

        // Any changed bit missing from the granted mask is refused. Example: changeMask 0x6 with
        // userPrivileges 0x3 leaves 0x4, so the property owning bit 0x4 is named and a
        // SecurityException is thrown.
        if ((changeMask & ~userPrivileges) != 0)
        {
            StringBuffer badFields = new StringBuffer("insufficient privileges to change fields");
            SecurityUtil.appendFieldNames(
                badFields,
                beanClass,
                changeMask & ~userPrivileges);
            throw new SecurityException(badFields.toString());
        }
    }
    /**
     * Appends the names of the bean properties covered by the field mask; used by checkUpdate(..) methods.
     */
    public static StringBuffer appendFieldNames(
        final StringBuffer buf,
        final Class beanClass,
        long fieldMask)
    {
        // Remembers where the appended text starts, so that its leading comma can later become a
        // colon.
        int len = buf.length();
        try
        {
            for(final PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors())
            {
                // Properties whose descriptor has no "changedmask" Long attribute are skipped.
                Long mask = (Long)pd.getValue("changedmask");
                if (mask == null) continue;
                if ((fieldMask & mask) != 0)
                {
                    buf.append(", ").append(pd.getName());
                    // Matched bits are cleared, so each is named once and the remainder shows what
                    // no property claimed.
                    fieldMask &= ~mask;
                }
            }
        }
        catch(Exception e)
        {
        }
        // Introspection failures are ignored; any bits still set, whether unclaimed or never
        // reached, are appended as one hex number.
        if (fieldMask != 0)
        {
            buf.append(", 0x").append(Long.toHexString(fieldMask));
        }
        // Example: buf "cannot update const properties", mask 0x5, a property price claiming 0x1:
        // ", price, 0x4" is appended and its first comma becomes ':', giving "cannot update const
        // properties: price, 0x4". When nothing is appended the buffer stays unchanged.
        if (buf.length() > len)
        {
            buf.setCharAt(len, ':');
        }
        return buf;
    }
    public static boolean isLicenseeSupervisor(final Set principals)
    {
        // Requires a CreditExtenderPrincipal in the set plus either supervisor permission; no node
        // is considered.
        return CreditExtenderPrincipal.isPresent(principals) && isSupervisor(principals);
    }
    public static boolean isSupervisor(final Set principals)
    {
        // Node-independent: either supervisor permission counts, wherever the user is placed.
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        if (p != null)
        {
            UserPermissions permissions = p.getPermissions();
            return permissions.isHouseSupervisor() || permissions.isNodeSupervisor();
        }
        else
        {
            return false;
        }
    }
    public static boolean isInternalUserGrantablePermission(final Set principals, final int permission)
    {
        // Admins may grant any permission, supervisors only the listed ones, and everyone else
        // none.
        if (SecurityUtil.isAdmin(principals))
        {
            return true;
        }
        else if (SecurityUtil.isSupervisor(principals))
        {
            return
                permission == UserPermissions.GLOBAL_CANCEL_PERMISSION ||
                permission == UserPermissions.INTERBANK_DEALER_PERMISSION ||
                permission == UserPermissions.SALES_TRADER_PERMISSION ||
                permission == UserPermissions.BOOK_VIEWING_PERMISSION ||
                permission == UserPermissions.PRICE_MAKING_PERMISSION ||
                permission == UserPermissions.PRICE_TAKING_PERMISSION ||
                permission == UserPermissions.RFQ_PERMISSION ||
                permission == UserPermissions.QUOTING_PERMISSION ||
                permission == UserPermissions.AUTOMATED_STP_PERMISSION ||
                permission == UserPermissions.AUTOMATED_BOOK_VIEWING_PERMISSION ||
                permission == UserPermissions.AUTOMATED_TRADING_PERMISSION;
        }
        else
        {
            return false;
        }
    }
    public static boolean isClientUserGrantablePermission(final Set principals, final int permission)
    {
        if (SecurityUtil.isAdmin(principals))
        {
            return true;
        }
        else if (SecurityUtil.isSupervisor(principals))
        {
            return
                permission == UserPermissions.HOUSE_SUPERVISOR_PERMISSION ||
                permission == UserPermissions.NODE_SUPERVISOR_PERMISSION ||
                permission == UserPermissions.GLOBAL_CANCEL_PERMISSION ||
                permission == UserPermissions.BOOK_VIEWING_PERMISSION ||
                permission == UserPermissions.PRICE_MAKING_PERMISSION ||
                permission == UserPermissions.PRICE_TAKING_PERMISSION ||
                permission == UserPermissions.RFQ_PERMISSION ||
                permission == UserPermissions.QUOTING_PERMISSION ||
                permission == UserPermissions.AUTOMATED_STP_PERMISSION ||
                permission == UserPermissions.AUTOMATED_BOOK_VIEWING_PERMISSION ||
                permission == UserPermissions.AUTOMATED_TRADING_PERMISSION;
        }
        else
        {
            return false;
        }
    }
    public static NodePKSet getFullAccessNodes(final Set principals)
    {
        // Null with no user principal; a house supervisor gets all house nodes, and anyone else, a
        // node supervisor included, gets only their own node.
        UserPrincipal p = UserPrincipal.getUserPrincipal(principals);
        if (p == null)
        {
            return null;
        }
        else if (p.getPermissions().isHouseSupervisor())
        {
            return p.getHouseNodes();
        }
        else
        {
            return new NodePKSet(p.getNode());
        }
    }
    public static void installPermissionChecker(
        final int[] permissionsWanted,
        final int[] permissionsNotWanted)
    {
        Session session = Session.getInstance();
        PermissionChecker checker = new PermissionChecker(
            permissionsWanted,
            permissionsNotWanted);
        session.addSessionListener(checker);
        // When the session already has a connection the check runs at once, so a session
        // authenticated before installation is still checked; later authentications reach it
        // through the listener.
        if (session.getConnection() != null)
        {
            checker.sessionAuthenticated(session, session.getConnection());
        }
    }
    /**
     * Only logs warnings and never blocks authentication.
     */
    public static class PermissionChecker
        extends Session.Adapter
    {
        private final int[] _permissionsWanted;
        private final int[] _permissionsNotWanted;

        PermissionChecker(
            final int[] permissionsWanted,
            final int[] permissionsNotWanted)
        {
            // Null arrays become empty ones, so either list may be omitted.
            _permissionsWanted = permissionsWanted == null ? new int[0] : permissionsWanted;
            _permissionsNotWanted = permissionsNotWanted == null ? new int[0] : permissionsNotWanted;
        }

        @Override
        public void sessionAuthenticated(
            final Session session,
            final Connection connection)
        {
            UserPrincipal p = UserPrincipal.getUserPrincipal(session.getPrincipals());
            // A session without a UserPrincipal is not checked at all. Permission numbers index
            // PERMISSION_NAMES directly, so each must be a valid index of that array.
            if (p != null)
            {
                for(int wanted : _permissionsWanted)
                {
                    if (!p.getPermissions().getPermission(wanted))
                    {
                        LoggingContext.Factory.create(SecurityUtil.class).warn(
                            "PermissionChecker(" + session.getLogin() + "): " +
                            UserPermissions.PERMISSION_NAMES[wanted] +
                            " permission is not set");
                    }
                }

                for(int notWanted : _permissionsNotWanted)
                {
                    if (p.getPermissions().getPermission(notWanted))
                    {
                        LoggingContext.Factory.create(SecurityUtil.class).warn(
                            "PermissionChecker(" + session.getLogin() + "): " +
                            UserPermissions.PERMISSION_NAMES[notWanted] +
                            " permission is set");
                    }
                }
            }
        }
    }
}
