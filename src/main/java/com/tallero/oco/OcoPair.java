package com.tallero.oco;

import com.tallero.deal.DealPKSet;
import com.tallero.node.Node;
import com.tallero.node.NodePK;
import com.tallero.node.NodePKSet;
import com.tallero.order.OrderPK;
import com.tallero.room.Room;
import com.tallero.room.RoomPK;
import com.tallero.sess.SessionRecordPK;
import com.tallero.user.User;
import com.tallero.user.UserPK;
import com.sydatro.math.DecimalValue;
import com.sydatro.util.Currency;
import com.sydatro.util.Day;

import java.text.Format;

/**
* Group of two linked Orders: the first is a Limit Order, the second is a
* Stop-Market or Stop-Limit Order. The fill of either one causes the cancel
* (OCO) of the other.
*/
public interface OcoPair
{
	/**
	 * Returns a copy that can be changed without affecting this pair. OcoPairImpl clones both
	 * underlying orders for this.
	 */
	OcoPair clone();

	OrderPK getLimitOrder();

	OrderPK getStopOrder();

	/**
	* @see #getRoom
	*/
	String getSymbol();

	/**
	 * Applies the symbol to both orders of the pair.
	 */
	void setSymbol( String symbol );

	/**
	* @see #getTradeDay
	* @see #getSpotDay
	*/
	String getSwapSpec();

	/**
	 * Only the limit order receives the swap spec, and getSwapSpec reads it from there.
	 */
	void setSwapSpec( String swapSpec );

	RoomPK getRoom();

	void setRoom( RoomPK pk );

	Currency getLotCurrency();

	/**
	* @return the "money currency"
	*/
	Currency getQuotedCurrency();

	Day getTradeDay();

	Day getSpotDay();

	int getSide();

	DecimalValue getSize();

	/**
	 * Both orders are set to the same size.
	 */
	void setSize( DecimalValue value );

	/**
	* @return null means getSize()
	*/
	DecimalValue getLimitOrderSizeToShow();

	void setLimitOrderSizeToShow( DecimalValue value );

	/**
	* @return null means getSize()
	*/
	DecimalValue getStopOrderSizeToShow();

	void setStopOrderSizeToShow( DecimalValue value );

	/**
	* @return null means getSize() is quoted instead
	*/
	DecimalValue getCashSize();

	void setCashSize( DecimalValue value );

	/**
	* @return positive means Limit, null means Market
	* @see #getStopLimitPrice
	*/
	DecimalValue getLimitPrice();

	void setLimitPrice( DecimalValue price );

	/**
	* @see #getStopLimitPrice
	*/
	DecimalValue getStopPrice();

	void setStopPrice( DecimalValue stopPrice );

	/**
	* @return positive means Limit, null means Market
	* @see #getStopPrice
	*/
	DecimalValue getStopLimitPrice();

	void setStopLimitPrice( DecimalValue stopLimitPrice );

	/**
	* @see #getSize
	* @see #getMinimumMatchSize
	*/
	DecimalValue getMatchSizeIncrement();

	void setMatchSizeIncrement( DecimalValue matchSizeIncrement );

	DecimalValue getMinimumMatchSize();

	void setMinimumMatchSize( DecimalValue minimumMatchSize );

	/**
	* A non-zero value ensures that the order is to be routed only to a
	* particular group. The default zero value means no such enforcement is made.
	*/
	int getRoutingGroupMask();

	void setRoutingGroupMask( int mask );

	/**
	* @see #getNode
	*/
	NodePKSet getTargetNodes();

	void setTargetNodes( NodePKSet targetNodes );

	SessionRecordPK getSession();

	UserPK getUser();

	/**
	* @see #getTargetNodes
	* @see #getUser
	*/
	NodePK getNode();

	/**
	 * Read from and written to the limit order only, so the stop order keeps its own time in
	 * force.
	 */
	char getTimeInForce();

	void setTimeInForce( char timeInForce );

	char getSourceType();

	boolean isKilledOnDisconnect();

	void setKilledOnDisconnect( boolean killedOnDisconnect );

	int getLimitOrderState();

	int getStopOrderState();

	int getLimitOrderFreezeReason();

	int getStopOrderFreezeReason();

	/**
	* @return a UTC timestamp
	*/
	long getCreatedTime();

	long getExpirationTime();

	void setExpirationTime( long expirationTime );

	long getLimitOrderPlacedTime();

	long getStopOrderPlacedTime();

	long getLimitOrderFrozenTime();

	long getStopOrderFrozenTime();

	/**
	* @return zero means none filled yet
	* @see #getCashSize
	*/
	DecimalValue getFilledSize();

	/**
	 * Sum over both orders of the pair.
	 */
	DecimalValue getFilledCashSize();

	/**
	 * When both orders have fills, this is the average weighted by fill size. Otherwise it is the
	 * price of whichever order filled.
	 */
	DecimalValue getAverageFillPrice();

	/**
	 * Merges the deals of both orders into one set.
	 */
	DealPKSet getDeals();

	String getLimitOrderClientOrderID();

	void setLimitOrderClientOrderID( String clientOrderID );

	String getStopOrderClientOrderID();

	void setStopOrderClientOrderID( String clientOrderID );

	String getLimitOrderFixData();

	void setLimitOrderFixData( String fixData );

	/**
	* @see #getLimitOrderFixData
	*/
	String getStopOrderFixData();

	void setStopOrderFixData( String fixData );

	String getLimitOrderCustomOrderInfo();

	void setLimitOrderCustomOrderInfo( String customOrderInfo );

	String getStopOrderCustomOrderInfo();

	void setStopOrderCustomOrderInfo( String customOrderInfo );

	String getAllocationStrategy();

	void setAllocationStrategy( String allocationStrategy );

	/**
	* @return bitwise order flags
	*/
	int getLimitOrderFlags();

	void setLimitOrderFlags( int flags );

	/**
	* @return see {@link #getLimitOrderFlags}
	*/
	int getStopOrderFlags();

	void setStopOrderFlags( int flags );

	/**
	 * Uses the summary pattern configured in the resource bundle. Room, user and node may be null,
	 * and then keys or placeholders are shown instead of names.
	 */
	String getSummary( Room room, User user, Node node );

	/**
	 * A Format that is not Immutable is locked while it formats, so one shared instance may be
	 * used from several threads.
	 */
	String format( Format format, Room room, User user, Node node );
}
