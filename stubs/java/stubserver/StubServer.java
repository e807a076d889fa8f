package stubserver;

import com.sydatro.cbo.BusinessObject;
import com.sydatro.client.Command;
import com.sydatro.client.Query;
import com.sydatro.locks.PrimaryKey;
import com.sydatro.map.ImmutableProperties;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.XMLUtil;
import com.tallero.cbo.TalleroIOUtil;
import com.tallero.cbo.cmds.QueryBusinessObjectsCmd;
import com.tallero.book.Book;
import com.tallero.book.BookEntry;
import com.tallero.ccypair.CurrencyPair;
import com.tallero.deal.Deal;
import com.tallero.deal.DealFinancials;
import com.tallero.deal.DealFinancialsImpl;
import com.tallero.deal.DealImpl;
import com.tallero.deal.DealPK;
import com.tallero.deal.DealPKSet;
import com.tallero.deal.ImmutableDealFinancialsList;
import com.tallero.edge.Edge;
import com.tallero.edge.EdgePKList;
import com.tallero.flow.Flow;
import com.tallero.flow.FlowImpl;
import com.tallero.flow.FlowPK;
import com.tallero.flow.FlowPKList;
import com.tallero.gbook.GlobalBookEntry;
import com.tallero.holiday.Holiday;
import com.tallero.holiday.StubHolidayTableMgr;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKList;
import com.tallero.room.Room;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.tallero.util.TradingSessionUtil;
import com.tallero.deal.cmds.SetDealPropertyCmd;
import com.tallero.feed.Feed;
import com.tallero.feed.FeedImpl;
import com.tallero.feed.FeedPK;
import com.tallero.feed.TieredSpotFeedItem;
import com.tallero.feed.cmds.CancelAllFeedsCmd;
import com.tallero.feed.cmds.UploadFeedItemCmd;
import com.tallero.oco.OcoPairImpl;
import com.tallero.oco.cmds.CreateOcoOrdersCmd;
import com.tallero.order.Order;
import com.tallero.order.OrderPK;
import com.tallero.order.OrderPKSet;
import com.tallero.order.cmds.CreateOrderCmd;
import com.tallero.order.cmds.FreezeOrdersCmd;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the platform's trading server, which is not part of this tree.
 * <p>
 * It listens on localhost on the port given as the first argument (or the system property
 * {@code stubserver.port}; 0 picks a free port) and speaks the client's protocol, so that
 * SessionImpl, NetConnection and the managers run unchanged against it. At start it loads its
 * business objects from the data file given as the second argument (or {@code stubserver.data},
 * default {@code stubs/data/sample.xml}), a list written with DOMEncoder. It keeps them in one
 * in-memory store keyed by class; every reply is computed from that store and from what the
 * clients send, and every change is pushed to the table subscriptions whose query matches.
 * <pre>
 *   java -cp target/classes:target/test-classes stubserver.StubServer PORT [DATAFILE]
 * </pre>
 */
public class StubServer
{
    public static final String DEFAULT_DATA_FILE = "stubs/data/sample.xml";

    private final ServerSocket _serverSocket;
    private final Map<Class<?>, Map<PrimaryKey, BusinessObject>> _store =
        new LinkedHashMap<Class<?>, Map<PrimaryKey, BusinessObject>>();
    private final List<StubConnection> _connections = new CopyOnWriteArrayList<StubConnection>();
    private final List<BusinessObject[]> _pending = new ArrayList<BusinessObject[]>();
    private final StubHolidayTableMgr _holidays;
    private int _nextMinor = 1000;

    public static void main(String[] args) throws IOException, InterruptedException
    {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("stubserver.port", "0"));
        String data = args.length > 1 ? args[1] : System.getProperty("stubserver.data", DEFAULT_DATA_FILE);
        StubServer server = new StubServer(port, new FileInputStream(data));
        System.out.println("stub server listening on http://localhost:" + server.getPort());
        Thread.currentThread().join(); // serve until the process is stopped
    }

    /**
     * Loads the data, binds to localhost and starts accepting connections.
     */
    public StubServer(int port, InputStream data) throws IOException
    {
        TalleroIOUtil.initialize();
        try
        {
            for (Object o : (Collection<?>) DOMDecoder.decode(XMLUtil.parseDocument(data, null)))
                store((BusinessObject) o);
        }
        catch (org.xml.sax.SAXException e)
        {
            throw new IOException("cannot read stub server data", e);
        }
        finally
        {
            data.close();
        }
        _holidays = new StubHolidayTableMgr(all(Holiday.class));
        _serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread("stub server on port " + getPort())
        {
            public void run()
            {
                acceptLoop();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort()
    {
        return _serverSocket.getLocalPort();
    }

    public void close() throws IOException
    {
        _serverSocket.close();
        for (StubConnection c : _connections)
            c.close();
    }

    private void acceptLoop()
    {
        while (!_serverSocket.isClosed())
        {
            try
            {
                Socket s = _serverSocket.accept();
                StubConnection c = new StubConnection(this, s);
                _connections.add(c);
                c.start();
            }
            catch (IOException e)
            {
                if (!_serverSocket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    void connectionClosed(StubConnection c)
    {
        _connections.remove(c);
    }

    //-------------------------------------------------------------------------
    // Store
    //-------------------------------------------------------------------------

    private BusinessObject store(BusinessObject bo)
    {
        Map<PrimaryKey, BusinessObject> m = _store.get(bo.getClass());
        if (m == null)
            _store.put(bo.getClass(), m = new LinkedHashMap<PrimaryKey, BusinessObject>());
        if (bo.getPrimaryKey().getLockOrderMinor() >= _nextMinor)
            _nextMinor = bo.getPrimaryKey().getLockOrderMinor() + 1;
        return m.put(bo.getPrimaryKey(), bo);
    }

    /**
     * Stores the object; the change is pushed to the matching subscriptions by the next
     * {@link #pushChanges}, after the reply to the request that made it.
     */
    synchronized void put(BusinessObject bo)
    {
        bo._setLockingLevel(BusinessObject.LockingLevel.READ);
        _pending.add(new BusinessObject[] {store(bo), bo});
    }

    synchronized void pushChanges()
    {
        for (BusinessObject[] change : _pending)
            for (StubConnection c : _connections)
                c.objectChanged(forWire(change[0]), forWire(change[1]));
        _pending.clear();
    }

    /**
     * Returns the stored objects that match the query, keyed by primary key.
     */
    synchronized Map<PrimaryKey, BusinessObject> find(Query query)
    {
        Map<PrimaryKey, BusinessObject> result = new HashMap<PrimaryKey, BusinessObject>();
        for (Object o : all(query.getMatchingClass()))
            if (query.isMatch(o))
                result.put(((BusinessObject) o).getPrimaryKey(), forWire((BusinessObject) o));
        return result;
    }

    /**
     * A stored feed keeps its last item, but the items are Packable only and cannot travel inside
     * a Feed's external form, so clients get the Feed without it.
     */
    private static BusinessObject forWire(BusinessObject bo)
    {
        if (!(bo instanceof Feed) || ((Feed) bo).getLastItemUploaded() == null)
            return bo;
        Feed copy = writable((Feed) bo);
        copy.setLastItemUploaded(null);
        return copy;
    }

    public synchronized <T> List<T> all(Class<T> type)
    {
        List<T> result = new ArrayList<T>();
        for (Map.Entry<Class<?>, Map<PrimaryKey, BusinessObject>> e : _store.entrySet())
            if (type.isAssignableFrom(e.getKey()))
                for (BusinessObject bo : e.getValue().values())
                    result.add(type.cast(bo));
        return result;
    }

    public synchronized BusinessObject get(PrimaryKey pk)
    {
        for (Map<PrimaryKey, BusinessObject> m : _store.values())
            if (m.containsKey(pk))
                return m.get(pk);
        return null;
    }

    /**
     * Returns a new key of the given key class, through its static get(int).
     */
    synchronized <K extends PrimaryKey> K newPK(Class<K> pkClass)
    {
        try
        {
            Method get = pkClass.getMethod("get", int.class);
            return pkClass.cast(get.invoke(null, _nextMinor++));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    //-------------------------------------------------------------------------
    // Commands
    //-------------------------------------------------------------------------

    /**
     * Executes a command for the given connection and returns its result.
     */
    synchronized Object execute(StubConnection caller, int slot, Command cmd)
    {
        long now = System.currentTimeMillis();
        if (cmd instanceof QueryBusinessObjectsCmd)
        {
            return find(((QueryBusinessObjectsCmd) cmd).getQuery());
        }
        else if (cmd instanceof FreezeOrdersCmd)
        {
            FreezeOrdersCmd freeze = (FreezeOrdersCmd) cmd;
            List<OrderPK> pks = new ArrayList<OrderPK>();
            for (Object pk : freeze.getOrders())
                pks.add((OrderPK) pk);
            for (int s : freeze.getExecutingCommandSlots())
                pks.addAll(caller.getOrdersCreatedBySlot(s));
            Map<OrderPK, DecimalValue> filled = new HashMap<OrderPK, DecimalValue>();
            for (OrderPK pk : pks)
            {
                Order order = (Order) get(pk);
                if (order == null)
                    continue;
                if (order.getState() != 'F')
                {
                    order = writable(order);
                    order.setState('F');
                    order.setFreezeReason('u');
                    order.setFrozenTime(now);
                    put(order);
                }
                filled.put(pk, order.getFilledSize());
            }
            Object result = freeze.getSubcommand() == null ? null : execute(caller, slot, freeze.getSubcommand());
            return new FreezeOrdersCmd.Response(filled, result);
        }
        else if (cmd instanceof CreateOrderCmd)
        {
            return createOrder(caller, slot, ((CreateOrderCmd) cmd).getOrder(), null, now);
        }
        else if (cmd instanceof CreateOcoOrdersCmd)
        {
            CreateOcoOrdersCmd oco = (CreateOcoOrdersCmd) cmd;
            OrderPK first = newPK(OrderPK.class);
            OrderPK second = newPK(OrderPK.class);
            return new Order[] {
                createOrder(caller, slot, ((OcoPairImpl) oco.getOcoPair()).getLimitOrderValue(), first, now, second),
                createOrder(caller, slot, ((OcoPairImpl) oco.getOcoPair()).getStopOrderValue(), second, now, first)
            };
        }
        else if (cmd instanceof UploadFeedItemCmd)
        {
            UploadFeedItemCmd upload = (UploadFeedItemCmd) cmd;
            Feed feed = findFeed(caller, upload.getSymbol());
            feed = feed == null ? new FeedImpl() : writable(feed);
            if (feed.getPK() == null)
            {
                feed.setPK(newPK(FeedPK.class));
                feed.setSymbol(upload.getSymbol());
                feed.setNode(caller.getUser().getNode());
                feed.setUser(caller.getUser().getPK());
            }
            feed.setFeedType(upload.getFeedType());
            feed.setSession(caller.getSessionRecord());
            feed.setStreamKey(upload.getStreamKey());
            feed.setLastItemUploaded(upload.getItem());
            put(feed);
            return null;
        }
        else if (cmd instanceof CancelAllFeedsCmd)
        {
            for (Feed f : all(Feed.class))
            {
                if (!caller.getUser().getPK().equals(f.getUser()) || f.getLastItemUploaded() == null)
                    continue;
                Feed feed = writable(f);
                feed.setLastItemUploaded(null);
                put(feed);
            }
            return null;
        }
        else if (cmd instanceof SetDealPropertyCmd)
        {
            SetDealPropertyCmd set = (SetDealPropertyCmd) cmd;
            Deal deal = (Deal) get(set.getDeal());
            if (deal == null)
                throw new IllegalArgumentException("unknown deal " + set.getDeal());
            deal = writable(deal);
            if (set.isApplyToSuperProperties())
                deal.setSuperProperties(setProperty(deal.getSuperProperties(), set));
            if (set.isApplyToAggressorProperties())
                deal.setAggressorProperties(setProperty(deal.getAggressorProperties(), set));
            if (set.isApplyToNonAggressorProperties())
                deal.setNonAggressorProperties(setProperty(deal.getNonAggressorProperties(), set));
            put(deal);
            return null;
        }
        throw new UnsupportedOperationException("the stub server does not handle " + cmd.getClass().getName());
    }

    /**
     * Returns a copy of a stored object that every setter may write.
     */
    private static <T extends BusinessObject> T writable(T bo)
    {
        @SuppressWarnings("unchecked")
        T copy = (T) bo.clone();
        copy._setLockingLevel(BusinessObject.LockingLevel.SYSTEM);
        return copy;
    }

    private Order createOrder(StubConnection caller, int slot, Order value, OrderPK pk, long now, OrderPK... ocos)
    {
        String symbol = value.getSymbol();
        CurrencyPair pair = null;
        for (CurrencyPair p : all(CurrencyPair.class))
            if ((p.getBaseCurrency().toString() + p.getCounterCurrency()).equals(symbol))
                pair = p;
        if (pair == null)
            throw new IllegalArgumentException("unknown symbol " + symbol);
        Order order = writable(value);
        order.setPK(pk == null ? newPK(OrderPK.class) : pk);
        order.setLotCurrency(Currency.get(symbol.substring(0, 3)));
        order.setQuotedCurrency(Currency.get(symbol.substring(3, 6)));
        Room room = null;
        for (Room r : all(Room.class))
            if (room == null && r.getSymbol().equals(symbol))
                room = r;
        // the trade day of the symbol's room, as the client's calendar reads it, else New York's
        Day tradeDay = room != null && room.getTradingSessionTime() != 0
            ? Day.get(room.getTradingSessionTime()) : Day.getNewYorkBusinessDay(now);
        order.setTradeDay(tradeDay);
        // the spot day from the data's holidays for the pair's currencies, as the client's calendar gives it
        order.setSpotDay(TradingSessionUtil.getSpotDay(pair, tradeDay, _holidays));
        order.setSession(caller.getSessionRecord());
        order.setUser(caller.getUser().getPK());
        order.setNode(caller.getUser().getNode());
        if (ocos.length > 0)
            order.setOcos(new OrderPKSet(ocos[0]));
        order.setState(order.getStopPrice() == null ? 'P' : 'S');
        order.setCreatedTime(now);
        order.setPlacedTime(now);
        put(order);
        caller.orderCreatedBySlot(slot, order.getPK());
        if (ocos.length == 0 && order.getStopPrice() == null)
            match(writable(order), pair, room, now);
        return order;
    }

    /**
     * The stand-in's matching step: a new order that crosses the best opposite quote (an entry of
     * the symbol's book, or a tier of another user's tiered feed), or that has no limit, is filled
     * against it at the quote's price, up to the quote's size; a cash quantity is turned into a
     * base quantity at that price. The quote's side gets a filled order of its own (carrying the
     * feed, if it came from one), and both get a Deal with its flows on the order's trade day.
     */
    private void match(Order order, CurrencyPair pair, Room room, long now)
    {
        // a cash quantity is signed in the counter currency, negative when buying
        boolean buying = order.getSize() != null ? order.getSize().signum() > 0 : order.getCashSize().signum() < 0;
        DecimalValue price = null, size = null;
        NodePK makerNode = null;
        UserPK makerUser = null;
        Feed makerFeed = null;
        for (Book book : all(Book.class))
            if (book.getRoomValue().getSymbol().equals(order.getSymbol()))
                for (BookEntry e : book.getEntries(buying ? Book.OFFER_SIDE : Book.BID_SIDE))
                    if (price == null || (e.getPrice().compareTo(price) < 0) == buying)
                    {
                        price = e.getPrice();
                        size = e.getSize().abs();
                        makerNode = e.getNode();
                        makerUser = e.getUser();
                        makerFeed = null;
                    }
        for (Feed f : all(Feed.class))
            if (f.getSymbol().equals(order.getSymbol()) && !f.getUser().equals(order.getUser())
                && f.getLastItemUploaded() instanceof TieredSpotFeedItem)
                for (GlobalBookEntry e : ((TieredSpotFeedItem) f.getLastItemUploaded()).getEntries())
                    if (e.getSide() == (buying ? 1 : 0) && (price == null || (e.getPrice().compareTo(price) < 0) == buying))
                    {
                        price = e.getPrice();
                        size = e.getAvailableSize().abs();
                        makerNode = f.getNode();
                        makerUser = f.getUser();
                        makerFeed = f;
                    }
        if (price == null || order.getPrice() != null && order.getPrice().compareTo(price) != 0
                                && (order.getPrice().compareTo(price) < 0) == buying)
            return;
        for (User u : all(User.class))
            if (makerUser == null && u.getNode().equals(makerNode))
                makerUser = u.getPK();
        Edge edge = null;
        for (Edge e : all(Edge.class))
            if (e.getHostNode().equals(makerNode) && e.getClientNode().equals(order.getNode())
                || e.getClientNode().equals(makerNode) && e.getHostNode().equals(order.getNode()))
                edge = e;
        if (edge == null || room == null)
            return;

        DecimalValue wanted = order.getSize() != null ? order.getSize().abs() : order.getCashSize().abs().divide(price, null, null);
        DecimalValue amount = wanted.min(size);
        DecimalValue signed = buying ? amount : amount.negate();
        DecimalValue counter = signed.multiply(price, null, null).negate();
        DealPK dealPK = newPK(DealPK.class);
        Order maker = writable(order);
        maker.setPK(newPK(OrderPK.class));
        maker.setSize(signed.negate());
        maker.setCashSize(null);
        maker.setPrice(price);
        maker.setNode(makerNode);
        maker.setUser(makerUser);
        maker.setSession(makerFeed == null ? null : makerFeed.getSession());
        maker.setFeed(makerFeed == null ? null : makerFeed.getPK());
        maker.setClientOrderID("");
        maker.setFixData("");

        // flows are seen from the edge's client node
        boolean clientIsTaker = edge.getClientNode().equals(order.getNode());
        FlowPKList flows = FlowPKList.EMPTY;
        for (int i = 0; i < 2; i++)
        {
            DecimalValue flowSize = i == 0 ? signed : counter;
            Flow flow = new FlowImpl(newPK(FlowPK.class), edge.getPK(), edge.getHostNode(), edge.getClientNode(),
                Flow.TYPE_FWD, dealPK, null, null, true, false, now, order.getTradeDay().getTime(),
                order.getSpotDay().getTime(), i == 0 ? order.getLotCurrency() : order.getQuotedCurrency(),
                clientIsTaker ? flowSize : flowSize.negate());
            put(flow);
            flows = (FlowPKList) flows.withAdd(flow.getPK());
        }
        DealFinancials fin = new DealFinancialsImpl(pair.getSpotDisplayPrecision(), price, amount, counter.abs());
        put(new DealImpl(dealPK, now, order.getTradeDay(), order.getSpotDay(), Deal.TYPE_MATCHED_EXPLICIT,
            order.getSymbol(), null, pair.getPK(), false, room.getPK(),
            order.getPK(), order.getNode(), order.getNode().getLockOrderMinor() + "-" + order.getUser().getLockOrderMinor() + "-?", null,
            maker.getPK(), makerNode, makerNode.getLockOrderMinor() + "-" + makerUser.getLockOrderMinor() + "-?", null,
            buying, new ImmutableDealFinancialsList(new DealFinancials[] {fin, fin, fin}), "",
            (EdgePKList) EdgePKList.EMPTY.withAdd(edge.getPK()), new NodePKList(edge.getHostNode()),
            new NodePKList(edge.getClientNode()), clientIsTaker ? 0 : 1, flows,
            ImmutableProperties.EMPTY, ImmutableProperties.EMPTY, ImmutableProperties.EMPTY));
        for (Order o : new Order[] {maker, order})
        {
            o.setDeals((DealPKSet) o.getDeals().withAdd(dealPK));
            o.setFilledSize(o == order ? signed : signed.negate());
            o.setFilledCashSize(o == order ? counter : counter.negate());
            o.setAverageFillPrice(price);
            if (o == maker || amount.compareTo(wanted) == 0)
            {
                o.setState('F');
                o.setFreezeReason(Order.FREEZE_REASON_FILLED);
                o.setFrozenTime(now);
            }
            put(o);
        }
    }

    private Feed findFeed(StubConnection caller, String symbol)
    {
        for (Feed f : all(Feed.class))
            if (caller.getUser().getPK().equals(f.getUser()) && symbol.equals(f.getSymbol()))
                return f;
        return null;
    }

    private static ImmutableProperties setProperty(ImmutableProperties props, SetDealPropertyCmd set)
    {
        String current = props == null ? null : props.getProperty(set.getKey());
        if (set.getExpectedValue() != null && !set.getExpectedValue().equals(current))
            throw new IllegalStateException("deal property " + set.getKey() + " is " + current
                                            + ", expected " + set.getExpectedValue());
        return (props == null ? ImmutableProperties.EMPTY : props).withPut(set.getKey(), set.getNewValue());
    }
}
