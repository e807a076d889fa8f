/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.sydatro.client;

class BlockingSessionCallable$1
{
}
