/*
 * Empty class; Favourite scales its bounds with com.seltetia.rwsc.parser.Parser instead.
 */
package com.seltetia.rwsc.database;

public class Parser {
}
