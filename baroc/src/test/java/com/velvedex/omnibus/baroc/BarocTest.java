/*
 * Runs the BAROC conversion tool in two ways. Tests that check exit codes and console text start
 * it as a separate JVM through run, which returns the exit code followed by the captured output
 * lines. Tests that check the written SQL or lookup files call Baroc.main in this JVM and read the
 * files back. Every output file is written to the per-test temporary folder.
 */
package com.velvedex.omnibus.baroc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BarocTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String MEMBER = "insert into master.class_membership (Class, ClassName, Parent) values ( ";

	private String loadFile() throws Exception
	{
		// Turning the resource URL into a File works only while test resources are plain files on
		// disk, because File(URI) accepts only file: URIs.
		return new File( getClass().getResource( "/baroc/load.txt" ).toURI() ).getPath();
	}

	private static List<String> read( File file ) throws Exception
	{
		return Files.readAllLines( file.toPath(), Charset.forName( "UTF-8" ) );
	}

	/** Runs baroctool in a child JVM, as its users start it; returns the exit code then the output lines. */
	private List<String> run( String... args ) throws Exception
	{
		List<String> cmd = new ArrayList<String>( Arrays.asList( System.getProperty( "java.home" ) + "/bin/java",
			"-cp", System.getProperty( "java.class.path" ), Baroc.class.getName() ) );
		cmd.addAll( Arrays.asList( args ) );
		File out = tmp.newFile();
		// Standard error is merged into the same file so error messages can be searched along with
		// normal output, and waitFor blocks until the child ends.
		int rc = new ProcessBuilder( cmd ).redirectErrorStream( true ).redirectOutput( out ).start().waitFor();
		List<String> result = new ArrayList<String>( read( out ) );
		// Putting the exit code first keeps output line n at index n.
		result.add( 0, Integer.toString( rc ) );
		return result;
	}

	@Test
	public void helpIsPrintedAndNoArgumentsExitsTwo() throws Exception
	{
		List<String> help = run( "-help" );
		assertEquals( "0", help.get( 0 ) );
		assertTrue( help.contains( "   -baroc < file> The path of the TEC load file which lists the BAROC files to be processed" ) );
		List<String> none = run();
		assertEquals( "2", none.get( 0 ) );
		// Index 0 is the exit code and the next two lines are skipped, so only the remaining usage
		// text must match between -help and no arguments.
		assertEquals( help.subList( 3, help.size() ), none.subList( 3, none.size() ) );
	}

	@Test
	public void versionPrintsComponentVersionAndCopyright() throws Exception
	{
		List<String> out = run( "-version" );
		assertEquals( "0", out.get( 0 ) );
		assertEquals( "BAROC Class to Omnibus Class Conversion Utility", out.get( 1 ) );
		assertTrue( out.get( 2 ), out.get( 2 ).matches( "Version \\d+\\.\\d+.*" ) );
		assertEquals( "(C) Copyright Sample Vendor 2010", out.get( 3 ) );
	}

	@Test
	public void sqlHoldsMembershipThenConversionsFromClassNo() throws Exception
	{
		File sql = new File( tmp.getRoot(), "classes.sql" );
		Baroc.main( new String[] { "-baroc", loadFile(), "-SQL", sql.getPath(), "-classno", "500" } );

		List<String> lines = read( sql );
		// Eleven lines: five membership inserts, go, four conversion inserts, go. Link_Down has
		// one membership row per parent (501 and 503), roots get parent -1, and classes are
		// numbered upward from 500.
		assertEquals( 11, lines.size() );
		assertEquals( new HashSet<String>( Arrays.asList(
			MEMBER + "500, 'EVENT', -1 );",
			MEMBER + "501, 'Ping_Event', 500);",
			MEMBER + "502, 'Link_Down', 501);",
			MEMBER + "502, 'Link_Down', 503);",
			MEMBER + "503, 'Network_Event', -1 );" ) ), new HashSet<String>( lines.subList( 0, 5 ) ) );
		assertEquals( "go", lines.get( 5 ) );
		assertEquals( new HashSet<String>( Arrays.asList(
			"insert into alerts.conversions values ( 'Class500', 'Class', 500, 'EVENT');",
			"insert into alerts.conversions values ( 'Class501', 'Class', 501, 'Ping_Event');",
			"insert into alerts.conversions values ( 'Class502', 'Class', 502, 'Link_Down');",
			"insert into alerts.conversions values ( 'Class503', 'Class', 503, 'Network_Event');" ) ),
			new HashSet<String>( lines.subList( 6, 10 ) ) );
		assertEquals( "go", lines.get( 10 ) );
	}

	@Test
	public void lookupListsEachClassFromDefaultClassNo() throws Exception
	{
		File lookup = new File( tmp.getRoot(), "classes.lookup" );
		Baroc.main( new String[] { "-baroc", loadFile(), "-lookup", lookup.getPath() } );

		// Without -classno, numbering starts at 76000, and each line is the class name, a tab,
		// then its number.
		assertEquals( new HashSet<String>( Arrays.asList( "EVENT\t76000", "Ping_Event\t76001", "Link_Down\t76002",
			"Network_Event\t76003" ) ), new HashSet<String>( read( lookup ) ) );
	}

	@Test
	public void goEndsEveryHundredInsertsOnlyOnce() throws Exception
	{
		FileWriter baroc = new FileWriter( tmp.newFile( "many.baroc" ) );
		for ( int i = 0; i < 200; i++ )
			baroc.write( "TEC_CLASS :\n    Class_" + i + ";\nEND\n" );
		baroc.close();
		File load = tmp.newFile( "load.txt" );
		// The load file names the BAROC file by its bare name, and that file sits next to the load
		// file in the temporary folder, so the tool must resolve the entry against the load file's
		// folder.
		Files.write( load.toPath(), Arrays.asList( "many.baroc" ), Charset.forName( "UTF-8" ) );
		File sql = new File( tmp.getRoot(), "many.sql" );
		Baroc.main( new String[] { "-baroc", load.getPath(), "-sql", sql.getPath() } );

		List<String> lines = read( sql );
		// 200 parentless classes give 200 membership and 200 conversion inserts, and a go after
		// each hundred makes 400 + 4 = 404 lines.
		assertEquals( 404, lines.size() );
		for ( int i = 0; i < lines.size(); i++ )
			assertEquals( lines.get( i ), i % 101 == 100, lines.get( i ).equals( "go" ) );
	}

	@Test
	public void mistakesPrintTheirErrorAndExitTwo() throws Exception
	{
		String sql = new File( tmp.getRoot(), "out.sql" ).getPath();
		// Each row is the expected error text followed by the arguments. In the second row, -sql
		// is followed directly by another option, and the last row names a load file that does not
		// exist.
		String[][] cases = {
			{ "Error - Please check command line - There is a missing value", "-baroc", loadFile(), "-sql" },
			{ "Error - The value is missing for argument -sql", "-sql", "-lookup", sql },
			{ "Error - A valid integer must be supplied for the Class No", "-sql", sql, "-classno", "x" },
			{ "Error - An output SQL or lookup file must be specified", "-baroc", loadFile() },
			{ "Error - Failed to process BAROC load file:", "-baroc", tmp.getRoot() + "/none.txt", "-sql", sql } };
		for ( String[] c : cases )
		{
			List<String> out = run( Arrays.copyOfRange( c, 1, c.length ) );
			assertEquals( c[0], "2", out.get( 0 ) );
			assertTrue( out.toString(), out.toString().contains( c[0] ) );
		}
		// None of the failures, not even those that name out.sql, may create the output file.
		assertTrue( !new File( sql ).exists() );
	}
}
