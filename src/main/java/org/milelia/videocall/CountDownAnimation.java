package org.milelia.videocall;

/**
 * Kept by CountDownService as a field. The countdown itself is drawn by CountDownService, so this
 * class has no members.
 */
public class CountDownAnimation {
}
