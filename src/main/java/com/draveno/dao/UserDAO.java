/*
 * Declares an empty public class in the dao package, with no fields, constructors or methods.
 */
package com.draveno.dao;

public class UserDAO {
}
