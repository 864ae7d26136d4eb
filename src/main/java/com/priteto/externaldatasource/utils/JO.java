/*
 * Abstract base type that declares no members of its own.
 */
package com.priteto.externaldatasource.utils;

public abstract class JO {
}
