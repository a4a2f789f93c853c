package com.jalvedex.web;

/**
 * Told on the main thread when the content of a PageRequest, with its include segments filled in,
 * is ready or could not be loaded.
 */
public interface PageRequestDelegate {
  void onPageContentLoaded(PageRequest request);

  /**
   * Called when the content could not be loaded, instead of onPageContentLoaded.
   */
  void onPageContentLoadFailed(PageRequest request);
}
