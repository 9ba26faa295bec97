/*
 * Prints a fixed greeting to standard output when run as a program.
 */
package com.renbevia.zipservice;

public class Dummy 
{
    public static void main( String[] args )
    {
        System.out.println( "Hello world" );
    }
}
