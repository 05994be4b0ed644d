/*
 * An empty class with no fields or methods.
 */
package com.galrebex.jolly;

public class NoticeRecyclerView {}
