package com.cv.filemanager.filemanager;

/**
 * EventBus event: a purchase was completed.
 */
public class PurchaseEvent {
}
