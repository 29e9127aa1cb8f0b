/*
 * Empty final class with no fields or methods.
 */
package com.ixlerel.dev30189.app171521;

public final class EmptyHelper {
}
