package stubserver;

import com.sydatro.cbo.BusinessObject;
import com.sydatro.cbo.BusinessObjectDelta;
import com.sydatro.client.AbstractConnection;
import com.sydatro.client.Connection;
import com.sydatro.client.net.CompressionAddingPacketTransportClient;
import com.sydatro.client.net.IncomingStatsCollector;
import com.sydatro.client.net.NetConnection;
import com.sydatro.client.net.PacketTransport;
import com.sydatro.client.net.SocketPacketTransportClient;
import com.sydatro.client.net.TransportFeatures;
import com.sydatro.client.security.PasswordAuthenticationModule;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.nio.ByteBufferDataSource;
import com.sydatro.util.Deserializer;
import com.sydatro.util.IOUtil;
import com.sydatro.util.Serializer;
import com.sydatro.util.SplitTimeLog;
import com.tallero.house.House;
import com.tallero.node.Node;
import com.tallero.node.NodePKSet;
import com.tallero.order.OrderPK;
import com.tallero.security.SessionRecordPrincipal;
import com.tallero.security.UserAuthenticationMap;
import com.tallero.security.UserPrincipal;
import com.tallero.sess.SessionRecord;
import com.tallero.sess.SessionRecordImpl;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.User;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the server side of one client connection of the platform's trading server:
 * the transport that SocketPacketTransportClient and NetConnection talk to (with the URL's
 * {@code z} and {@code t} options), and the conversation of AbstractConnection's items:
 * Hello, password login, Ping, commands and table subscriptions. For the password ("pw") login it
 * stands in for the server half of PasswordAuthenticationModule: the challenge is the salt of the
 * user's stored info and a random nonce, the response HmacSHA256 of it keyed with the stored hash.
 */
class StubConnection extends Thread
{
    private final StubServer _server;
    private final Socket _socket;
    private InputStream _in;
    private OutputStream _out;
    private PacketTransport _transport;
    private boolean _itemByteCounts = true;
    private boolean _serverTimestamps;
    private boolean _clientTimestamps;
    private int _nextSeq = 1;

    private final SecureRandom _prng = new SecureRandom();
    private Connection.LoginRequest _login;
    private User _loginUser;
    private String _loginInfo;
    private byte[] _challenge;
    private User _user;
    private SessionRecordPK _sessionRecord;

    /** Query and the keys of the objects already sent, by subscription slot. */
    private final Map<Integer, Subscription> _subscriptions = new HashMap<Integer, Subscription>();
    private final Map<Integer, List<OrderPK>> _ordersBySlot = new HashMap<Integer, List<OrderPK>>();

    private static class Subscription
    {
        final com.sydatro.client.Query query;
        final Set<PrimaryKey> sent = new HashSet<PrimaryKey>();

        Subscription(com.sydatro.client.Query query)
        {
            this.query = query;
        }
    }

    StubConnection(StubServer server, Socket socket)
    {
        super("stub server connection " + socket.getRemoteSocketAddress());
        setDaemon(true);
        _server = server;
        _socket = socket;
    }

    User getUser()
    {
        return _user;
    }

    SessionRecordPK getSessionRecord()
    {
        return _sessionRecord;
    }

    void orderCreatedBySlot(int slot, OrderPK pk)
    {
        List<OrderPK> l = _ordersBySlot.get(slot);
        if (l == null)
            _ordersBySlot.put(slot, l = new ArrayList<OrderPK>());
        l.add(pk);
    }

    List<OrderPK> getOrdersCreatedBySlot(int slot)
    {
        List<OrderPK> l = _ordersBySlot.get(slot);
        return l == null ? Collections.<OrderPK>emptyList() : l;
    }

    void close()
    {
        try
        {
            _socket.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }

    public void run()
    {
        try
        {
            _in = _socket.getInputStream();
            _out = _socket.getOutputStream();
            byte[] magic = new byte[SocketPacketTransportClient.MAGIC.length];
            new java.io.DataInputStream(_in).readFully(magic);
            if (!Arrays.equals(magic, SocketPacketTransportClient.MAGIC))
                throw new IOException("bad magic");
            TransportFeatures features = TransportFeatures.get(IOUtil.readPackedString(_in));
            // the client's own compression layer, put over the socket's packets as the client puts it
            _transport = features.isCompressed()
                ? new CompressionAddingPacketTransportClient(new SocketPackets()) : new SocketPackets();
            _itemByteCounts = (features.getTimeCoding() & 1) == 0;
            _serverTimestamps = (features.getTimeCoding() & 2) != 0;
            _clientTimestamps = (features.getTimeCoding() & 4) != 0;

            Map<String, Object> hello = new HashMap<String, Object>();
            hello.put("serverDescription", "stub server");
            send(new AbstractConnection.HelloImpl(hello));

            while (true)
            {
                ByteBuffer packet = _transport.receive(null);
                ByteBufferDataSource source = new ByteBufferDataSource(packet);
                IOUtil.readPackedUnsignedInt(source);
                Object o = Deserializer.INSTANCE.deserialize(source);
                if (_clientTimestamps)
                    Deserializer.INSTANCE.deserialize(source);
                if (o instanceof NetConnection.CloseNotificationImpl)
                    break;
                if (o instanceof Connection.ConversationItem[])
                    for (Connection.ConversationItem item : (Connection.ConversationItem[]) o)
                        handle(item);
                else if (o != null)
                    handle((Connection.ConversationItem) o);
            }
        }
        catch (EOFException e)
        {
            // client went away
        }
        catch (Exception e)
        {
            if (!_socket.isClosed())
                e.printStackTrace();
        }
        finally
        {
            _server.connectionClosed(this);
            close();
        }
    }

    private void handle(Connection.ConversationItem item) throws IOException
    {
        int slot = item.getSlot();
        if (item instanceof Connection.LoginRequest)
        {
            _login = (Connection.LoginRequest) item;
            _loginUser = null;
            for (User u : _server.all(User.class))
                if (u.getLoginName().equalsIgnoreCase(_login.getLogin()))
                    _loginUser = u;
            _loginInfo = _loginUser == null ? null
                : new UserAuthenticationMap(_loginUser.getSuperAuthenticationInfo()).get(UserAuthenticationMap.AUTH_TYPE_PASSWORD);
            if (_loginInfo == null || !_login.getAuthenticationSchemes().containsKey(UserAuthenticationMap.AUTH_TYPE_PASSWORD))
            {
                refuse(slot);
                return;
            }
            byte[] salt = PasswordModule.salt(_loginInfo);
            _challenge = new byte[salt.length + 30];
            _prng.nextBytes(_challenge);
            System.arraycopy(salt, 0, _challenge, 0, salt.length);
            send(new AbstractConnection.AuthenticationChallengeImpl(slot, UserAuthenticationMap.AUTH_TYPE_PASSWORD, _challenge));
        }
        else if (item instanceof Connection.AuthenticationResponse)
        {
            if (_loginInfo == null || _challenge == null
                || !PasswordModule.check(_loginInfo, _challenge, ((Connection.AuthenticationResponse) item).getOutput()))
            {
                refuse(slot);
                return;
            }
            _challenge = null;
            accept(slot);
        }
        else if (item instanceof Connection.Ping)
        {
            Connection.Ping ping = (Connection.Ping) item;
            if (ping.getResponderReceiveTime() == 0)
            {
                long now = System.currentTimeMillis();
                send(new AbstractConnection.PingImpl(slot, ping.getOriginatorSendTime(), now, now, 0));
            }
        }
        else if (_user == null)
        {
            // nothing else is served before login
            send(new AbstractConnection.ConversationEndImpl(slot, new SecurityException("not logged in")));
        }
        else if (item instanceof Connection.CommandRequest)
        {
            Object result = null;
            Throwable failure = null;
            synchronized (_server)
            {
                try
                {
                    result = _server.execute(this, slot, ((Connection.CommandRequest) item).getCommand());
                }
                catch (RuntimeException e)
                {
                    failure = e;
                }
                send(new AbstractConnection.CommandResponseImpl(slot, result, failure));
                _server.pushChanges();
            }
        }
        else if (item instanceof Connection.TableSubscriptionBeginRequest)
        {
            Subscription sub = new Subscription(((Connection.TableSubscriptionBeginRequest) item).getQuery());
            synchronized (_server)
            {
                Map<PrimaryKey, BusinessObject> result = _server.find(sub.query);
                sub.sent.addAll(result.keySet());
                synchronized (this)
                {
                    _subscriptions.put(slot, sub);
                }
                send(new AbstractConnection.TableSubscriptionBeginResponseImpl<PrimaryKey, BusinessObject, BusinessObjectDelta>(slot, result, null));
            }
        }
        else if (item instanceof Connection.ConversationEnd)
        {
            synchronized (this)
            {
                _subscriptions.remove(slot);
            }
        }
        else if (item instanceof Connection.MessageSubscriptionBeginRequest)
        {
            send(new AbstractConnection.MessageSubscriptionBeginResponseImpl<Object>(slot, false, null, false,
                new UnsupportedOperationException("the stub server has no message subscriptions")));
        }
    }

    /**
     * Reaches PasswordAuthenticationModule's own reading of the stored info and the response its
     * callback computes.
     */
    private static class PasswordModule extends PasswordAuthenticationModule
    {
        static byte[] salt(String info)
        {
            return getSalt(info);
        }

        static boolean check(String info, byte[] challenge, byte[] response)
        {
            return response != null && MessageDigest.isEqual(computeResponse(getHash(info), challenge), response);
        }
    }

    private void refuse(int slot) throws IOException
    {
        _loginUser = null;
        _loginInfo = null;
        _challenge = null;
        send(new AbstractConnection.AuthenticationStatusImpl(slot, false, null,
            "login refused: unknown user name or wrong password", 0));
    }

    private void accept(int slot) throws IOException
    {
        long now = System.currentTimeMillis();
        User user = _loginUser;
        NodePKSet houseNodes = NodePKSet.EMPTY;
        for (Node n : _server.all(Node.class))
            if (n.getHouse().equals(user.getHouse()))
                houseNodes = (NodePKSet) houseNodes.withAdd(n.getPK());
        SessionRecord record = new SessionRecordImpl();
        record.setPK(_server.newPK(SessionRecordPK.class));
        record.setLoginName(user.getLoginName());
        record.setUserAgent(_login.getUserAgent());
        record.setInetAddress(_socket.getInetAddress().getHostAddress());
        record.setUser(user.getPK());
        record.setNode(user.getNode());
        record.setPermissions(user.getPermissions());
        record.setConnectTime(now);
        record.setLastActiveTime(now);
        record.setBoundConnection("stubserver " + now);
        _user = user;
        _sessionRecord = record.getPK();
        Set<Principal> principals = new HashSet<Principal>();
        principals.add(UserPrincipal.get(user, houseNodes));
        principals.add(SessionRecordPrincipal.get(_sessionRecord));
        synchronized (_server)
        {
            _server.put(record);
            send(new AbstractConnection.AuthenticationStatusImpl(slot, true, principals, null,
                _login.getRequestedSlowLinkThreshold()));
            _server.pushChanges();
        }
    }

    /**
     * Called by the server, under its lock, whenever a stored object changes.
     */
    synchronized void objectChanged(BusinessObject old, BusinessObject now)
    {
        List<Connection.ConversationItem> updates = new ArrayList<Connection.ConversationItem>();
        PrimaryKey pk = now.getPrimaryKey();
        for (Map.Entry<Integer, Subscription> e : _subscriptions.entrySet())
        {
            Subscription sub = e.getValue();
            boolean had = sub.sent.contains(pk);
            boolean matches = sub.query.isMatch(now);
            if (matches && !had)
                updates.add(new AbstractConnection.TableSubscriptionUpdateImpl<PrimaryKey, BusinessObject, BusinessObjectDelta>(
                    e.getKey(), Collections.singletonMap(pk, now), null, null));
            else if (matches)
                updates.add(new AbstractConnection.TableSubscriptionUpdateImpl<PrimaryKey, BusinessObject, BusinessObjectDelta>(
                    e.getKey(), null, Collections.singletonMap(pk, old.deltaTo(now)), null));
            else if (had)
                updates.add(new AbstractConnection.TableSubscriptionUpdateImpl<PrimaryKey, BusinessObject, BusinessObjectDelta>(
                    e.getKey(), null, null, Collections.singleton(pk)));
            if (matches)
                sub.sent.add(pk);
            else
                sub.sent.remove(pk);
        }
        if (updates.isEmpty())
            return;
        try
        {
            send(updates.toArray(new Connection.ConversationItem[updates.size()]));
        }
        catch (IOException e)
        {
            close();
        }
    }

    //-------------------------------------------------------------------------
    // Transport
    //-------------------------------------------------------------------------

    /**
     * The socket's packets, each preceded by its length as SocketPacketTransportClient frames
     * them; the rest of a transport's features are not used here.
     */
    private class SocketPackets implements PacketTransport
    {
        public void start() {}
        public TransportFeatures getFeatures() { return null; }
        public boolean isSecure() { return false; }
        public boolean isSlowLinkDetectionAvailable() { return false; }
        public void setSlowLinkThreshold(int millis) {}
        public boolean isSlowLinkDetected() { return false; }
        public void addSlowLinkListener(SlowLinkListener l) {}
        public boolean isClosed() { return _socket.isClosed(); }
        public void close() { StubConnection.this.close(); }

        public ByteBuffer receive(IncomingStatsCollector stats) throws IOException
        {
            return IOUtil.readFully(_in, IOUtil.readPackedUnsignedInt(_in));
        }

        public void send(ByteBuffer buffer) throws IOException
        {
            IOUtil.writePackedUnsignedInt(_out, buffer.remaining());
            _out.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
            _out.flush();
        }
    }

    /**
     * Sends one bundle: sequence number, item count, then each item, preceded by its size unless
     * the client's time coding omits it.
     */
    synchronized void send(Connection.ConversationItem... items) throws IOException
    {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        IOUtil.writePackedUnsignedInt(packet, _nextSeq++);
        IOUtil.writePackedUnsignedInt(packet, items.length);
        for (Connection.ConversationItem item : items)
        {
            byte[] b = Serializer.INSTANCE.serialize(item);
            if (_itemByteCounts)
                IOUtil.writePackedUnsignedInt(packet, b.length);
            packet.write(b);
        }
        if (_serverTimestamps)
            packet.write(Serializer.INSTANCE.serialize(new SplitTimeLog(1)));
        _transport.send(ByteBuffer.wrap(packet.toByteArray()));
    }
}
