package com.tallero.utilx;

import com.tallero.book.Book;
import com.tallero.book.BookDelta;

/**
 * Book callbacks.
 */
public interface BookDepthListener
  {
  /**
   * Called when the book's depth changes.
   */
  void bookDepthChanged(MarketDataSubscription sub, Book book, BookDelta delta);
  }
