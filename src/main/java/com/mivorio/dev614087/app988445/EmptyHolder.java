/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev614087.app988445;

public final class EmptyHolder {
}
