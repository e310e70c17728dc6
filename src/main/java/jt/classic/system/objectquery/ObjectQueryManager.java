/*
 * Declares ObjectQueryManager as an empty class with no fields or methods.
 */
package jt.classic.system.objectquery;

public class ObjectQueryManager
{
}
