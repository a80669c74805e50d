/*
 * Wraps one buffered text output file. The constructor only stores the name, so openFile must run
 * before writeFile or writeSQLTerminator, and closeFile flushes the buffered lines to disk.
 */
package com.velvedex.omnibus.baroc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class BarocOutputFile
{
	private BufferedWriter fileOut;
	String filename;
	
	BarocOutputFile( String filename )
	{
		this.filename = filename;
	}
	
	void writeFile ( String statement ) throws IOException
	{
		fileOut.write( statement );
		fileOut.newLine();
	}
	
    void openFile()  throws IOException
    {
    	fileOut = new BufferedWriter ( new FileWriter ( filename ) );
    }
    
    void closeFile() throws IOException
    {
    	fileOut.close();
    }
    
    /**
     * Writes a go batch separator line; a write failure here ends the process instead of throwing.
     */
    void writeSQLTerminator ()
    {
    	try
		{
			writeFile( "go" );
		}
		catch ( IOException e )
		{
			System.out.println ( "Error - Writing GO to SQL file.\t" + e.getMessage() );	
			e.printStackTrace();
			System.exit( Baroc.APPLICATION_ERROR );
		}	
    }
 }
