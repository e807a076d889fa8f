/*
 * Installs, through IOUtil.setDictionary, a fixed array of 327 class-name strings placed after a
 * null at index 0. Control runs from class initialization to the static block, then into
 * initialize() under the class lock, through the flag test, and ends with the array being built
 * and passed on. The one piece of shared state is the static flag, and only initialize() reads or
 * writes it. Callers need no particular order of calls, because initializing the class performs
 * the install. An explicit initialize() call adds nothing beyond forcing that initialization.
 */
package com.tallero.cbo;

import com.sydatro.util.IOUtil;

/**
 * Every member is static, so all of the work happens the first time the class is initialized.
 * Nothing here reads the installed table back. The table's layout is therefore the only contract
 * this class holds with IOUtil.
 */
public class TalleroIOUtil {
    
    /**
     * Starts false by Java's default for a static boolean. It is read and written only inside the
     * synchronized initialize(), so the class monitor guards every access and no volatile is
     * needed. The flag belongs to this loaded Class object. A second copy of the class loaded by
     * another class loader would carry its own flag and make its own setDictionary call.
     */
    private static boolean initialized;
    
    static {
        // Running initialize() during class initialization means the dictionary is in place as
        // soon as the class is loaded. Code that only touches TalleroIOUtil therefore never sees
        // IOUtil without it.
        initialize();
    }
    
    /**
     * An instance would hold no state, since the class has no instance fields. Because this is the
     * only constructor and it is private, no class outside this one can extend TalleroIOUtil, as
     * any subclass constructor must call an accessible superclass constructor.
     */
    private TalleroIOUtil() {
        // private to prevent instantiation
    }
    
    /**
     * Synchronized on the class, so the test and set of the flag below happen as one step. Two
     * threads calling at once cannot both reach setDictionary. An outside call like
     * TalleroIOUtil.initialize() first triggers class initialization. That runs the static
     * block, which calls this method on the same thread, sets the flag and installs the table. The
     * outside call then finds the flag true and returns at once, so its only lasting effect is
     * forcing the class to load.
     */
    public static synchronized void initialize() {
        // The first call, made from the static block, sees false and goes on to build and install
        // the table. Any later call, whether explicit or from another thread once the lock is
        // free, sees true and returns at once. It allocates no array and makes no second
        // setDictionary call. As a result the 328-element array is created at most once per loaded
        // copy of the class.
        if (!initialized) {
            // The flag is set before the array is built and before setDictionary runs. Java
            // monitors are reentrant, so a nested initialize() call on the same thread while this
            // block is still running would find the flag already true and return, not recurse. The
            // flag also stays true if setDictionary throws. When that happens inside the static
            // block, the exception ends class initialization, and the class cannot be used after
            // that.
            initialized = true;
            // Each string is a class name in the form Class.getName() returns it. Arrays use JVM
            // descriptors ("[Z" boolean[], "[B" byte[], "[C" char[], "[I" int[], "[J" long[]), and
            // nested classes use '$' rather than '.', e.g.
            // "com.tallero.ack.AcknowledgementQuery$Slot". A name written with a dot before the
            // nested class, or a canonical array name like "int[]", would not equal the getName()
            // text for that class. The leading null fills slot 0, so with it in place an entry's
            // array index equals the trailing number on its line. For example, "[Z" is dict[1],
            // "java.lang.Integer" is dict[6] and "java.util.TreeSet" is dict[13]. Appending a name
            // after the last entry leaves every existing index unchanged. Inserting or deleting
            // anywhere else shifts the index of every later entry by one, and every trailing
            // number from that point would then have to be renumbered to stay true. Removing the
            // null would shift all entries down by one. The same class name listed twice would
            // occupy two indexes.
            String[] dict = {null,
                "[Z","[B","[C","[I","[J",                                       //     1 -     5
                "java.lang.Integer","java.lang.Long","java.lang.String",
                "java.util.Date","java.util.ArrayList",                         //     6 -    10
                "java.util.HashSet","java.util.HashMap","java.util.TreeSet",    //    11 -    13
                "com.tallero.ack.AcknowledgementDelta",                       //    14
                "com.tallero.ack.AcknowledgementImpl",                        //    15
                "com.tallero.ack.AcknowledgementPK",                          //    16
                "com.tallero.ack.AcknowledgementPKSet",                       //    17
                "com.tallero.ack.AcknowledgementQuery",                       //    18
                "com.tallero.ack.AcknowledgementQuery$Slot",                  //    19
                "com.tallero.adj.BalanceAdjustmentDelta",                     //    20
                "com.tallero.adj.BalanceAdjustmentImpl",                      //    21
                "com.tallero.adj.BalanceAdjustmentPK",                        //    22
                "com.tallero.adj.BalanceAdjustmentPKSet",                     //    23
                "com.tallero.adj.BalanceAdjustmentQuery",                     //    24
                "com.tallero.adj.BalanceAdjustmentQuery$Slot",                //    25
                "com.tallero.alloc.Account",                                  //    26
                "com.tallero.alloc.Allocation",                               //    27
                "com.tallero.alloc.AllocationStrategy",                       //    28
                "com.tallero.alloc.AllocationTemplate",                       //    29
                "com.tallero.alloc.ClientAllocationStrategy",                 //    30
                "com.tallero.alloc.ClientAllocationTemplate",                 //    31
                "com.tallero.alloc.ImmutableAccountList",                     //    32
                "com.tallero.alloc.PackedAllocationData",                     //    33
                "com.tallero.bal.BalanceDelta",                               //    34
                "com.tallero.bal.BalanceImpl",                                //    35
                "com.tallero.bal.BalancePK",                                  //    36
                "com.tallero.bal.BalancePKSet",                               //    37
                "com.tallero.bal.BalanceQuery",                               //    38
                "com.tallero.bal.BalanceQuery$Slot",                          //    39
                "com.tallero.bcast.Broadcast",                                //    40
                "com.tallero.bcast.Broadcast$BroadcastQuery",                 //    41
                "com.tallero.book.Book",                                      //    42
                "com.tallero.book.BookDelta",                                 //    43
                "com.tallero.book.BookEntry",                                 //    44
                "com.tallero.book.BookPK",                                    //    45
                "com.tallero.book.BookQuery",                                 //    46
                "com.tallero.book.BookQuery$Slot",                            //    47
                "com.tallero.cbo.cmds.QueryBusinessObjectsCmd",               //    48
                "com.tallero.cbo.cmds.QueryKeysResult",                       //    49
                "com.tallero.cbo.cmds.RemoveBusinessObjectsCmd",              //    50
                "com.tallero.cbo.cmds.SessionKeepaliveCmd",                   //    51
                "com.tallero.ccypair.CurrencyPairDelta",                      //    52
                "com.tallero.ccypair.CurrencyPairImpl",                       //    53
                "com.tallero.ccypair.CurrencyPairPK",                         //    54
                "com.tallero.ccypair.CurrencyPairPKSet",                      //    55
                "com.tallero.ccypair.CurrencyPairQuery",                      //    56
                "com.tallero.ccypair.CurrencyPairQuery$Slot",                 //    57
                "com.tallero.ccypair.ViewerData",                             //    58
                "com.tallero.control.ControlDataDelta",                       //    59
                "com.tallero.control.ControlDataImpl",                        //    60
                "com.tallero.control.ControlDataPK",                          //    61
                "com.tallero.control.ControlDataPKSet",                       //    62
                "com.tallero.control.ControlDataQuery",                       //    63
                "com.tallero.control.ControlDataQuery$Slot",                  //    64
                "com.tallero.ctrpty.CounterpartyDelta",                       //    65
                "com.tallero.ctrpty.CounterpartyImpl",                        //    66
                "com.tallero.ctrpty.CounterpartyPK",                          //    67
                "com.tallero.ctrpty.CounterpartyPKSet",                       //    68
                "com.tallero.ctrpty.CounterpartyQuery",                       //    69
                "com.tallero.ctrpty.CounterpartyQuery$Slot",                  //    70
                "com.tallero.deal.DealDelta",                                 //    71
                "com.tallero.deal.DealFinancialsImpl",                        //    72
                "com.tallero.deal.DealImpl",                                  //    73
                "com.tallero.deal.DealPK",                                    //    74
                "com.tallero.deal.DealPKSet",                                 //    75
                "com.tallero.deal.DealQuery",                                 //    76
                "com.tallero.deal.DealQuery$Slot",                            //    77
                "com.tallero.deal.DoneDealMessage",                           //    78
                "com.tallero.deal.DoneDealMessage$DoneDealQuery",             //    79
                "com.tallero.deal.ImmutableDealFinancialsList",               //    80
                "com.tallero.deal.ParticipantInfo",                           //    81
                "com.tallero.edge.EdgeDelta",                                 //    82
                "com.tallero.edge.EdgeImpl",                                  //    83
                "com.tallero.edge.EdgePK",                                    //    84
                "com.tallero.edge.EdgePKList",                                //    85
                "com.tallero.edge.EdgePKSet",                                 //    86
                "com.tallero.edge.EdgeQuery",                                 //    87
                "com.tallero.edge.EdgeQuery$Slot",                            //    88
                "com.tallero.event.EventRecordDelta",                         //    89
                "com.tallero.event.EventRecordImpl",                          //    90
                "com.tallero.event.EventRecordPK",                            //    91
                "com.tallero.event.EventRecordPKSet",                         //    92
                "com.tallero.event.EventRecordQuery",                         //    93
                "com.tallero.event.EventRecordQuery$Slot",                    //    94
                "com.tallero.feed.FeedDelta",                                 //    95
                "com.tallero.feed.FeedImpl",                                  //    96
                "com.tallero.feed.FeedPK",                                    //    97
                "com.tallero.feed.FeedPKSet",                                 //    98
                "com.tallero.feed.FeedQuery",                                 //    99
                "com.tallero.feed.FeedQuery$Slot",                            //   100
                "com.tallero.feed.HandshakeImpl",                             //   101
                "com.tallero.feed.cmds.CancelAllFeedsCmd",                    //   102
                "com.tallero.feed.cmds.UploadFeedItemCmd",                    //   103
                "com.tallero.feed.cmds.UploadHandshakeResponseCmd",           //   104
                "com.tallero.flow.FlowDelta",                                 //   105
                "com.tallero.flow.FlowImpl",                                  //   106
                "com.tallero.flow.FlowPK",                                    //   107
                "com.tallero.flow.FlowPKList",                                //   108
                "com.tallero.flow.FlowPKSet",                                 //   109
                "com.tallero.flow.FlowQuery",                                 //   110
                "com.tallero.flow.FlowQuery$Slot",                            //   111
                "com.tallero.gbook.GlobalBookDelta",                          //   112
                "com.tallero.gbook.GlobalBookEntry",                          //   113
                "com.tallero.gbook.GlobalBookImpl",                           //   114
                "com.tallero.gbook.GlobalBookPK",                             //   115
                "com.tallero.gbook.GlobalBookPKSet",                          //   116
                "com.tallero.gbook.GlobalBookQuery",                          //   117
                "com.tallero.gbook.GlobalBookQuery$Slot",                     //   118
                "com.tallero.gbook.Triggerable",                              //   119
                "com.tallero.hbeat.HeartbeatDelta",                           //   120
                "com.tallero.hbeat.HeartbeatImpl",                            //   121
                "com.tallero.hbeat.HeartbeatPK",                              //   122
                "com.tallero.hbeat.HeartbeatPKSet",                           //   123
                "com.tallero.hbeat.HeartbeatQuery",                           //   124
                "com.tallero.hbeat.HeartbeatQuery$Slot",                      //   125
                "com.tallero.holiday.HolidayDelta",                           //   126
                "com.tallero.holiday.HolidayImpl",                            //   127
                "com.tallero.holiday.HolidayPK",                              //   128
                "com.tallero.holiday.HolidayPKSet",                           //   129
                "com.tallero.holiday.HolidayQuery",                           //   130
                "com.tallero.holiday.HolidayQuery$Slot",                      //   131
                "com.tallero.house.HouseDelta",                               //   132
                "com.tallero.house.HouseImpl",                                //   133
                "com.tallero.house.HousePK",                                  //   134
                "com.tallero.house.HousePKSet",                               //   135
                "com.tallero.house.HouseQuery",                               //   136
                "com.tallero.house.HouseQuery$Slot",                          //   137
                "com.tallero.hs.HandshakeDelta",                              //   138
                "com.tallero.hs.HandshakeImpl",                               //   139
                "com.tallero.hs.HandshakePK",                                 //   140
                "com.tallero.hs.HandshakePKSet",                              //   141
                "com.tallero.hs.HandshakeQuery",                              //   142
                "com.tallero.hs.HandshakeQuery$Slot",                         //   143
                "com.tallero.limit.Limit",                                    //   144
                "com.tallero.mfm.MaxFlowMatrixDelta",                         //   145
                "com.tallero.mfm.MaxFlowMatrixImpl",                          //   146
                "com.tallero.mfm.MaxFlowMatrixPK",                            //   147
                "com.tallero.mfm.MaxFlowMatrixPKSet",                         //   148
                "com.tallero.mfm.MaxFlowMatrixQuery",                         //   149
                "com.tallero.mfm.MaxFlowMatrixQuery$Slot",                    //   150
                "com.tallero.mtask.MaintenanceTaskDelta",                     //   151
                "com.tallero.mtask.MaintenanceTaskImpl",                      //   152
                "com.tallero.mtask.MaintenanceTaskPK",                        //   153
                "com.tallero.mtask.MaintenanceTaskPKSet",                     //   154
                "com.tallero.mtask.MaintenanceTaskQuery",                     //   155
                "com.tallero.mtask.MaintenanceTaskQuery$Slot",                //   156
                "com.tallero.node.BridgingMatrix",                            //   157
                "com.tallero.node.BridgingRule",                              //   158
                "com.tallero.node.BridgingRuleSet",                           //   159
                "com.tallero.node.ImmutableRoutingGroupOverrideList",         //   160
                "com.tallero.node.NodeDelta",                                 //   161
                "com.tallero.node.NodeImpl",                                  //   162
                "com.tallero.node.NodePK",                                    //   163
                "com.tallero.node.NodePKList",                                //   164
                "com.tallero.node.NodePKSet",                                 //   165
                "com.tallero.node.NodeQuery",                                 //   166
                "com.tallero.node.NodeQuery$Slot",                            //   167
                "com.tallero.node.RoutingGroupOverride",                      //   168
                "com.tallero.oco.OcoDelta",                                   //   169
                "com.tallero.oco.cmds.CreateOcoOrdersCmd",                    //   170
                "com.tallero.oco.cmds.OcoOrderReplacementResponse",           //   171
                "com.tallero.oco.cmds.ReplaceOcoOrderCmd",                    //   172
                "com.tallero.order.OrderDelta",                               //   173
                "com.tallero.order.OrderImpl",                                //   174
                "com.tallero.order.OrderPK",                                  //   175
                "com.tallero.order.OrderPKSet",                               //   176
                "com.tallero.order.OrderQuery",                               //   177
                "com.tallero.order.OrderQuery$Slot",                          //   178
                "com.tallero.order.cmds.AbstractOrderReplacementCmd",         //   179
                "com.tallero.order.cmds.CoalesceOrderCmd",                    //   180
                "com.tallero.order.cmds.CreateOrderCmd",                      //   181
                "com.tallero.order.cmds.FreezeOrdersCmd",                     //   182
                "com.tallero.order.cmds.FreezeOrdersCmd$Response",            //   183
                "com.tallero.order.cmds.ModifyOrderCmd",                      //   184
                "com.tallero.order.cmds.OrderOnHoldCmd",                      //   185
                "com.tallero.order.cmds.OrderReplacementResponse",            //   186
                "com.tallero.order.cmds.ReduceOrderCmd",                      //   187
                "com.tallero.order.cmds.ReplaceOrderCmd",                     //   188
                "com.tallero.order.cmds.RepriceOrderCmd",                     //   189
                "com.tallero.pti.PostTradeInstructionDelta",                  //   190
                "com.tallero.pti.PostTradeInstructionImpl",                   //   191
                "com.tallero.pti.PostTradeInstructionPK",                     //   192
                "com.tallero.pti.PostTradeInstructionPKSet",                  //   193
                "com.tallero.pti.PostTradeInstructionQuery",                  //   194
                "com.tallero.pti.PostTradeInstructionQuery$Slot",             //   195
                "com.tallero.quote.QuoteDelta",                               //   196
                "com.tallero.quote.QuoteImpl",                                //   197
                "com.tallero.quote.QuotePK",                                  //   198
                "com.tallero.quote.QuotePKList",                              //   199
                "com.tallero.quote.QuotePKSet",                               //   200
                "com.tallero.quote.QuoteQuery",                               //   201
                "com.tallero.quote.QuoteQuery$Slot",                          //   202
                "com.tallero.quotereq.QuoteRequestDelta",                     //   203
                "com.tallero.quotereq.QuoteRequestImpl",                      //   204
                "com.tallero.quotereq.QuoteRequestPK",                        //   205
                "com.tallero.quotereq.QuoteRequestPKSet",                     //   206
                "com.tallero.quotereq.QuoteRequestQuery",                     //   207
                "com.tallero.quotereq.QuoteRequestQuery$Slot",                //   208
                "com.tallero.quotereq.QuoteRequestRouteInfo",                 //   209
                "com.tallero.quotereq.QuoteRequestTargetInfo",                //   210
                "com.tallero.room.RoomDelta",                                 //   211
                "com.tallero.room.RoomImpl",                                  //   212
                "com.tallero.room.RoomPK",                                    //   213
                "com.tallero.room.RoomPKSet",                                 //   214
                "com.tallero.room.RoomQuery",                                 //   215
                "com.tallero.room.RoomQuery$Slot",                            //   216
                "com.tallero.roomgrp.RoomGroupDelta",                         //   217
                "com.tallero.roomgrp.RoomGroupImpl",                          //   218
                "com.tallero.roomgrp.RoomGroupPK",                            //   219
                "com.tallero.roomgrp.RoomGroupPKSet",                         //   220
                "com.tallero.roomgrp.RoomGroupQuery",                         //   221
                "com.tallero.roomgrp.RoomGroupQuery$Slot",                    //   222
                "com.tallero.security.ActivationPrincipal",                   //   223
                "com.tallero.security.AdminPrincipal",                        //   224
                "com.tallero.security.CreditExtenderPrincipal",               //   225
                "com.tallero.security.FacilityPrincipal",                     //   226
                "com.tallero.security.MISPrincipal",                          //   227
                "com.tallero.security.PasswordChangePrincipal",               //   228
                "com.tallero.security.SessionRecordPrincipal",                //   229
                "com.tallero.security.SupportPrincipal",                      //   230
                "com.tallero.security.SystemPrincipal",                       //   231
                "com.tallero.security.UserAuthorizationPrincipal",            //   232
                "com.tallero.security.UserPrincipal",                         //   233
                "com.tallero.sess.SessionRecordDelta",                        //   234
                "com.tallero.sess.SessionRecordImpl",                         //   235
                "com.tallero.sess.SessionRecordPK",                           //   236
                "com.tallero.sess.SessionRecordPKSet",                        //   237
                "com.tallero.sess.SessionRecordQuery",                        //   238
                "com.tallero.sess.SessionRecordQuery$Slot",                   //   239
                "com.tallero.sublic.SublicenseDelta",                         //   240
                "com.tallero.sublic.SublicenseImpl",                          //   241
                "com.tallero.sublic.SublicensePK",                            //   242
                "com.tallero.sublic.SublicensePKSet",                         //   243
                "com.tallero.sublic.SublicenseQuery",                         //   244
                "com.tallero.sublic.SublicenseQuery$Slot",                    //   245
                "com.tallero.ts.TimeSeriesDelta",                             //   246
                "com.tallero.ts.TimeSeriesImpl",                              //   247
                "com.tallero.ts.TimeSeriesPK",                                //   248
                "com.tallero.ts.TimeSeriesPKSet",                             //   249
                "com.tallero.ts.TimeSeriesQuery",                             //   250
                "com.tallero.ts.TimeSeriesQuery$Slot",                        //   251
                "com.tallero.tt.TransientTransactionalDelta",                 //   252
                "com.tallero.tt.TransientTransactionalImpl",                  //   253
                "com.tallero.tt.TransientTransactionalPK",                    //   254
                "com.tallero.tt.TransientTransactionalPKSet",                 //   255
                "com.tallero.tt.TransientTransactionalQuery",                 //   256
                "com.tallero.tt.TransientTransactionalQuery$Slot",            //   257
                "com.tallero.user.UserDelta",                                 //   258
                "com.tallero.user.UserImpl",                                  //   259
                "com.tallero.user.UserPK",                                    //   260
                "com.tallero.user.UserPKSet",                                 //   261
                "com.tallero.user.UserPermissions",                           //   262
                "com.tallero.user.UserQuery",                                 //   263
                "com.tallero.user.UserQuery$Slot",                            //   264
                "com.tallero.userauth.UserAuthorizationDelta",                //   265
                "com.tallero.userauth.UserAuthorizationImpl",                 //   266
                "com.tallero.userauth.UserAuthorizationPK",                   //   267
                "com.tallero.userauth.UserAuthorizationPKSet",                //   268
                "com.tallero.userauth.UserAuthorizationQuery",                //   269
                "com.tallero.userauth.UserAuthorizationQuery$Slot",           //   270
                "com.sydatro.client.AbstractConnection$AbstractConversationItem",   //   271
                "com.sydatro.client.AbstractConnection$AuthenticationChallengeImpl",//   272
                "com.sydatro.client.AbstractConnection$AuthenticationResponseImpl", //   273
                "com.sydatro.client.AbstractConnection$AuthenticationStatusImpl",   //   274
                "com.sydatro.client.AbstractConnection$CommandRequestImpl",         //   275
                "com.sydatro.client.AbstractConnection$CommandResponseImpl",        //   276
                "com.sydatro.client.AbstractConnection$ConversationEndImpl",        //   277
                "com.sydatro.client.AbstractConnection$HelloImpl",                  //   278
                "com.sydatro.client.AbstractConnection$LoginRequestImpl",           //   279
                "com.sydatro.client.AbstractConnection$MessageSubscriptionBeginRequestImpl",            //   280
                "com.sydatro.client.AbstractConnection$MessageSubscriptionBeginResponseImpl",           //   281
                "com.sydatro.client.AbstractConnection$MessageSubscriptionDeliveryImpl",                //   282
                "com.sydatro.client.AbstractConnection$MultiCommandAcknowledgementImpl",                //   283
                "com.sydatro.client.AbstractConnection$NetworkStatusImpl",          //   284
                "com.sydatro.client.AbstractConnection$PingImpl",                   //   285
                "com.sydatro.client.AbstractConnection$TableSubscriptionBeginRequestImpl",              //   286
                "com.sydatro.client.AbstractConnection$TableSubscriptionBeginResponseImpl",             //   287
                "com.sydatro.client.AbstractConnection$TableSubscriptionUpdateImpl",                    //   288
                "com.sydatro.client.Query",                                         //   289
                "com.sydatro.client.Query$ObjectQuery",                             //   290
                "com.sydatro.client.junit.DateQuery$AccessorStub",                  //   291
                "com.sydatro.client.junit.QueryTest$RandomQuery",                   //   292
                "com.sydatro.client.net.NetConnection$CloseNotificationImpl",       //   293
                "com.sydatro.client.security.AbstractPrincipal",                    //   294
                "com.sydatro.client.security.ChatPrincipal",                        //   295
                "com.sydatro.locks.AbstractPrimaryKey",                             //   296
                "com.sydatro.locks.AbstractPrimaryKeyCollection",                   //   297
                "com.sydatro.locks.AbstractPrimaryKeyList",                         //   298
                "com.sydatro.locks.AbstractPrimaryKeySet",                          //   299
                "com.sydatro.map.AbstractImmutableSortedSet",                       //   300
                "com.sydatro.map.AbstractLongTreeMap",                              //   301
                "com.sydatro.map.AbstractLongTreeSet",                              //   302
                "com.sydatro.map.ImmutableDecimalValueList",                        //   303
                "com.sydatro.map.ImmutableHashMap",                                 //   304
                "com.sydatro.map.ImmutableIntList",                                 //   305
                "com.sydatro.map.ImmutableList",                                    //   306
                "com.sydatro.map.ImmutableLongTreeMap",                             //   307
                "com.sydatro.map.ImmutableLongTreeMap$EmptyMap",                    //   308
                "com.sydatro.map.ImmutableLongTreeMap$LeafNode",                    //   309
                "com.sydatro.map.ImmutableLongTreeMap$Node",                        //   310
                "com.sydatro.map.ImmutableLongTreeSet",                             //   311
                "com.sydatro.map.ImmutableProperties",                              //   312
                "com.sydatro.map.ImmutableSortedIntSet",                            //   313
                "com.sydatro.map.ImmutableSquareIntMatrix",                         //   314
                "com.sydatro.map.ImmutableStringList",                              //   315
                "com.sydatro.map.IntHashMap",                                       //   316
                "com.sydatro.map.IntHashSet",                                       //   317
                "com.sydatro.map.LongHashMap",                                      //   318
                "com.sydatro.map.MutableLongTreeMap",                               //   319
                "com.sydatro.map.MutableLongTreeSet",                               //   320
                "com.sydatro.math.DecimalValue",                                    //   321
                "com.sydatro.math.StepFunction",                                    //   322
                "com.sydatro.math.Units",                                           //   323
                "com.sydatro.security.LoginPrincipal",                              //   324
                "com.sydatro.util.Currency",                                        //   325
                "com.sydatro.util.Day",                                             //   326
                "com.sydatro.util.SplitTimeLog"};                                   //   327
            // The array passed here holds 328 elements: the null at index 0 and names at indexes 1
            // through 327, the last being the SplitTimeLog entry. This class keeps no reference to
            // the array once the method returns and never writes to it again. An entry is a plain
            // string, so renaming or moving one of the listed classes makes its getName() text
            // differ from the stored string until that entry is edited to match. Editing the text
            // in place keeps every index unchanged.
            IOUtil.setDictionary(dict);
        }
    }
} // end of TalleroIOUtil class
