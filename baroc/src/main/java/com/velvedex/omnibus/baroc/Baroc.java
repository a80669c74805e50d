package com.velvedex.omnibus.baroc;

import com.velvedex.omnibus.utility.Identification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Command-line tool that reads a load file listing BAROC files and collects every TEC_CLASS name
 * with its ISA parents. It writes SQL inserts, a tab-separated lookup list, or both. Failures
 * print an "Error -" line and exit with APPLICATION_ERROR; a successful parse returns without
 * calling System.exit.
 */
public class Baroc
{
	private Map<String, TecClass> tec_classmap;
	/**
	 * A name is added here when it is first seen as a parent. Its later definition removes it, so
	 * that definition is not reported as a duplicate.
	 */
	private Set<String> parent_only_classes = new HashSet<String>();	// named as a parent, not yet defined
	private LinkedList<String> baroc_filelist;
	private String baroc_loadfile = null;
	private String sqlfile = null;
	private String lookupfile = null;
	boolean sqlFileSpecified = false;
	private BarocOutputFile sqlfile_out = null;
	boolean lookupFileSpecified = false;
	private BarocOutputFile lookupfile_out = null;
	private int classID;
	/**
	 * A "go" line follows every 100th insert of each kind, and one more closes a partial last
	 * batch. With 250 membership inserts, "go" follows inserts 100, 200 and 250; with 200, it
	 * follows only 100 and 200.
	 */
	private static final Integer MAXINSERTS = 100;
	
	private int classConvCnt = 0;		// keep of track of conversions inserts to insert GO
	private int classCnt = 0;			// keep track of membership inserts to insert GO
	private int classProcessedCount = 0;
	
	private static final String HELP = "-help";
	private static final String VERSION = "-version";
	private static final String SQLFILE = "-sql";
	private static final String BAROC = "-baroc";
	private static final String CLASSNO = "-classno";
	private static final String LOOKUPFILE = "-lookup";

	private static final String helpTxt[] = {
"\nUsage: {0} <options>\n",
"   ** <options> are not case sensitive **\n",
"where <option> must be one of the following:\n",
"   -baroc < file> The path of the TEC load file which lists the BAROC files to be processed",
"   -sql < file> SQL file to be output to",
"   -lookup < file> Lookup file to be output to",
"   -classno  <int> The number the class conversions should start from ( default 76000 ). Only change this if you have existing conversions in the range 76000-86000",
"   -help     Display this help text",
"   -version  Display version text"
	};

	public static final int NDE_FAILURE = 0;
	public static final int NDE_SUCCESS = 1;
	public static final int NDE_EXIT = -1;
	
	public static final int APPLICATION_STOP = 0;
	public static final int APPLICATION_ERROR = 2;
	
	/**
	 * Constructor 
	 *
	 */
	public Baroc()
	{
		tec_classmap = new HashMap<String, TecClass>();
		baroc_filelist = new LinkedList<String>();
		// IDs are handed out in the order names are first seen, either as a definition or as a
		// parent. -classno replaces this start value, because processCmdLine runs after the
		// constructor and before any parsing.
		classID = 76000;	// start of Omnibus class conversion is 76000-86000	

	}
	
	/**
	 * Parse Baroc files
	 */
	public void barocParse()
	{
		//  load in container the files to parse
		try
		{
			// This also reports a missing -baroc option, because barocLoadFile throws when no load
			// file was given.
			barocLoadFile();
		}
		catch ( IOException e )
		{
			System.out.println ( "Error - Failed to process BAROC load file:\t" + e.getMessage() );
			System.exit( APPLICATION_ERROR );  
		}
		//  Confirm we have at least on file to parse		
		if ( baroc_filelist.size() < 1) 
		{
			System.out.println ( "Error - At least one input BAROC file must be specified" );
			System.exit( APPLICATION_ERROR );
		}
		//  Confirm we have a sql or lookup file specified to output to
		if ( (sqlFileSpecified == false) && (lookupFileSpecified == false) )
		{
			System.out.println ( "Error - An output SQL or lookup file must be specified" );
			System.exit( APPLICATION_ERROR );
		}
		// parse BAROC files into intermediate structure
		try
		{
			// All files share one class map and one ID counter. A class defined again in a later
			// file keeps its first ID and gains the new parents.
			for ( int i = 0; i < baroc_filelist.size(); i++ )
			{
			  String filename = baroc_filelist.get(i);
			  System.out.println ( "Info - Processing file \'" + filename + "\'" );
		      processBarocFile ( filename );
			}
		}
		catch ( IOException e )
		{
			System.out.println ( "Error - Problem has occurred while processing the BAROC file:\t" + e.getMessage() );
		    System.exit( APPLICATION_ERROR );
		}
		
		//  Open SQL file for output
		if ( sqlFileSpecified == true )
		{
			// Outputs are opened only after every BAROC file has parsed, so an input error leaves
			// no output file behind.
			try
			{
				sqlfile_out = new BarocOutputFile(sqlfile);
				sqlfile_out.openFile();
			}
			catch ( IOException e )
			{
				System.out.println ( "Error - Can't open SQL file " + sqlfile + " for writing.\t" + e.getMessage() );
				System.exit( APPLICATION_ERROR );
			}
		}
		//  Open lookup file for output
		if ( lookupFileSpecified == true )
		{
			try
			{
				lookupfile_out = new BarocOutputFile(lookupfile);
				lookupfile_out.openFile();
			}
			catch ( IOException e )
			{
				String msg = String.format("Error - Can't open lookup file %1s for writing.\t %2s", lookupfile, e.getMessage() );
				System.out.println( msg  );				
				System.exit( APPLICATION_ERROR );
			}

		}

		//  write the intermediate structure to the sql file as an insert statements		
		if ( sqlFileSpecified == true )
		{
			//  write all class membership statements and add a terminator after 100	
			Iterator entries = tec_classmap.entrySet().iterator();
			// Iteration follows HashMap order, so the order of inserts within a section is not
			// defined; only the grouping and the "go" placement are.
			while (entries.hasNext()) 
			{
		   		Map.Entry entry = (Map.Entry) entries.next();
		   		TecClass T1 = (TecClass) entry.getValue();	   		
		   		writeClassHierarchy( T1.membershipInserts() );
			}
			// When classCnt is a multiple of 100, writeClassHierarchy has already written the last
			// "go". With no classes at all, none is written.
			if( ( classCnt % MAXINSERTS) != 0 )
				sqlfile_out.writeSQLTerminator();
		
			//  write all class conversions and add a terminator after 100			
			entries = tec_classmap.entrySet().iterator();
			// This is a second pass, so every membership insert precedes every conversion insert.
			// Conversions use their own counter and batches.
			while (entries.hasNext()) 
			{
		   		Map.Entry entry = (Map.Entry) entries.next();
		   		TecClass T1 = (TecClass) entry.getValue();
		   		writeClassList(T1.getClassID(), T1.getClassName());	   		
			}	
			try
			{
				if ( ( classConvCnt % MAXINSERTS) != 0 )
					sqlfile_out.writeSQLTerminator();
				sqlfile_out.closeFile();
			}
			catch ( IOException e )
			{
				System.out.println ( "Error - Closing SQL file "+ sqlfile + "\t" + e.getMessage() );
				System.exit( APPLICATION_ERROR);
			}
		}
		
		// write lookup list to lookup_file
		if ( lookupFileSpecified == true )
		{
			writeLookupList();
  			try
			{
				lookupfile_out.closeFile();
			}
			catch ( IOException e )
			{
				System.out.println ( "Error - Closing lookup file "+ lookupfile + "\t" + e.getMessage() );
				System.exit( APPLICATION_ERROR);
			}
		}






		
		// Zero classes is reported, but the method still returns normally, so the exit status is
		// not APPLICATION_ERROR.
		if ( classProcessedCount == 0 )
			System.out.println ( "Error - No classes were processed. Please check the paths for the baroc files are correct" );
		else	
			System.out.println ( "Info - Processed " + classProcessedCount  +" BAROC classes." );
	}
	
	/**
	 *  Parse Baroc file passed as an argument
	 *  
	 *  @param filename - The file name to be processed 
	 *  @throws FileNotFoundException - If file cannot be opened.
	 *  @throws IOException - If problem occurs while reading the file
	 */
	private void processBarocFile ( String filename ) throws FileNotFoundException, IOException 
	{
    	// Initialize a file reader
    	FileReader reader = new FileReader( filename );
    	try
    	{
    	// Letters are word characters by default. The calls below add '_', '-' through '9' (which
    	// takes in '.', '/' and the digits), '<', '>', '%', '&' and '+', so names containing them
    	// come back as one TT_WORD. A token that begins with a digit, '-' or '.' is still read as
    	// a number, since number parsing stays on.
    	StreamTokenizer st = new StreamTokenizer( reader );
    	st.eolIsSignificant( false );
    	// Text from '#' to the end of the line is skipped.
    	st.commentChar('#');
  
	    st.wordChars('_','_');
		st.wordChars('-','9');
		st.wordChars('<','<');
		st.wordChars('>','>');
		st.wordChars('%','&');	
		st.wordChars('+','+');
		// The next token
    	int tokenType = st.nextToken();
    	
	    // Only words are examined. Anything that is not TEC_CLASS, including the rest of a class
	    // body, is passed over until the next TEC_CLASS.
	    while ( tokenType != StreamTokenizer.TT_EOF ) 
	    {	
	    	switch (tokenType)
	        {
	        case StreamTokenizer.TT_WORD :
	              boolean foundClass = startScan ( st.sval, st );	
	              if ( foundClass )
	            	  processClass ( st );
	            break;
	        }
	        // Get next token (next word)
	        tokenType = st.nextToken();	
		}
    	}
    	finally
    	{
    		reader.close();
    	}
	}
	
	private void writeLookupList()
	{
		Iterator entries = tec_classmap.entrySet().iterator();
		while (entries.hasNext()) 
		{
	   		Map.Entry entry = (Map.Entry) entries.next();
	   		TecClass T1 = (TecClass) entry.getValue();
	   		try
			{
	   			lookupfile_out.writeFile(T1.lookupStatement());
			}
			catch ( IOException e )
			{
				System.out.println ( "Error - Writing lookup file data to file."+ lookupfile + "\t" + e.getMessage() );	
				e.printStackTrace();
				System.exit( APPLICATION_ERROR );
			}
		}
	}
	/**
	 * Checks whether the current word starts a TEC_CLASS definition and,
	 * if so, skips ahead past the ':'.
	 * 
	 * @param word The current token ( word )
	 * @param st The stream tokenizer
	 * @return true if the word is a TEC_CLASS
	 * @throws IOException
	 */
    private boolean startScan ( String word, StreamTokenizer st ) throws IOException
    {
    	boolean tec_class = false;
    	// Everything between TEC_CLASS and the ':' is skipped. Reaching end of file first still
    	// returns true.
    	if( word.equals("TEC_CLASS") )
    	{
    		//look ahead the ':' before continuing
    		while ( (st.nextToken() != StreamTokenizer.TT_EOF ) && ( (char)st.ttype != ':') ) 
    			;
    		tec_class = true;
    	}
    	return tec_class;
    }
    
    private void processClass ( StreamTokenizer st ) throws IOException
    {
    	// The first token after ':' is taken as the class name.
    	int tokenType = st.nextToken();
    	TecClass T1 = null;
    	if ( tokenType != StreamTokenizer.TT_EOF )
    	{
    		switch (tokenType)
	        {
	        	case StreamTokenizer.TT_WORD :
	              // A new name takes the next ID. A known name reuses its entry and ID, whether it
	              // was first met as a parent or this is a second definition.
	              if ( !tec_classmap.containsKey(st.sval) )
	              {
	            	  T1 = new TecClass( st.sval, classID++);
	            	  tec_classmap.put( st.sval,  T1);
	              }
				  else
				  {
				     T1 = tec_classmap.get( st.sval);
					 if ( !parent_only_classes.remove( st.sval ) )
						 System.out.println ( "Warning - A duplicate class definition has been found. Please review the BAROC files.  Class - " + st.sval );
				  }
	              break;
			}
    	}
    	tokenType = st.nextToken();
    	if (tokenType != StreamTokenizer.TT_EOF)
    	{
    		// ISA is recognised only as the token right after the name, and the token read here is
    		// consumed either way. Parents are either one word or a '[' ... ']' list.
    		if ( tokenType == StreamTokenizer.TT_WORD && st.sval.equals("ISA") )
    		{
    			tokenType = st.nextToken();
    			if (tokenType != StreamTokenizer.TT_EOF)
    			{
    				if ( (char)tokenType == '[' ) // Multi-value ISA
    					processMultipleInheritance( T1, st );
    				else if ( tokenType == StreamTokenizer.TT_WORD ) // One element ISA
    					addParentToClass( T1, st.sval );		             
    			}
    		}
    	}
    	// Counts every TEC_CLASS header, duplicates included.
    	classProcessedCount ++;
    }
    	
    private void processMultipleInheritance( TecClass T1, StreamTokenizer st ) throws IOException
    {
    	int tokentype = st.nextToken();
		// Non-word tokens such as ',' are skipped. The word END also ends the list, so a list with
		// no ']' stops at the class end rather than reading into the next class.
		while ( ((char)tokentype != ']') &&  (tokentype != StreamTokenizer.TT_EOF) )
		{
			switch (tokentype)
			{
				case StreamTokenizer.TT_WORD :
					if ( st.sval.equals("END") )
						return;
					addParentToClass( T1, st.sval );
					break;
			}
			tokentype = st.nextToken();
		}		
    }
    
    /**
     * An undefined parent gets its ID now, before its own definition. In the test data Link_Down
     * (502) names Network_Event, which gets 503 at that point.
     */
    private void addParentToClass ( TecClass T1, String parentname )
    {
        if( tec_classmap.containsKey ( parentname ) )
        {
        	TecClass T2 = tec_classmap.get( parentname );
        	T1.addParent(T2);
        }
        else
        {
        	TecClass T2 = new TecClass(parentname, classID++);
    		tec_classmap.put ( parentname, T2);
    		parent_only_classes.add ( parentname );
    		T1.addParent(T2);
        }        
   }
    
    /**
     * Each statement counts separately toward the 100-insert batch.
     */
    public void writeClassHierarchy ( String[] insert_stmt )
    {
    	for ( int i = 0; i < insert_stmt.length; i++ )
    		writeClassHierarchy( insert_stmt[i] );      	
    }
    
	public void writeClassHierarchy(String insert_statement)
	{	
		try
		{
			sqlfile_out.writeFile(insert_statement);
			classCnt++;
			if( ( classCnt % MAXINSERTS) == 0 )
				sqlfile_out.writeSQLTerminator();
		}
		catch ( IOException e )
		{
			System.out.println ( "Error -  Writing class_membership data to file.\t" + e.getMessage() );	
			e.printStackTrace();
			System.exit( APPLICATION_ERROR );
		}
	}
	
	public void writeClassList( Integer classID, String className )
	{
		try
		{
			// For ID 500 and class EVENT this writes: insert into alerts.conversions values (
			// 'Class500', 'Class', 500, 'EVENT');
			sqlfile_out.writeFile("insert into alerts.conversions values ( 'Class" + classID + "', 'Class', "+ classID +", '" + className + "');");
			classConvCnt++;
			if( ( classConvCnt % MAXINSERTS) == 0 )
				sqlfile_out.writeSQLTerminator();
		}
		catch ( IOException e )
		{
			System.out.println ( "Error - Writing class conversion data to file.\t" + e.getMessage() );	
			e.printStackTrace();
			System.exit( APPLICATION_ERROR );
		}
	}
	
	/**
	 *   Display the application's version.
	 */
	private static void displayVersion()
	{
		//  Instantiate an Identity object and load the information into it
		Identification.setIdentity(new BaroctoolIdentity());
		//  Display it all to the user
		Identification.displayVersion();
	}

    /**
     * Process command line  
     * 
     * @param args
     * @return NDE_EXIT for exit ok, NDE_FAILURE for exit error, NDE_SUCCESS for successful parse
     * 
     */
	private int processCmdLine( String[] args )
	{
		// Two passes are made. -help and -version are honoured first, wherever they appear, and
		// they stop all other processing; both are printed if both are given. The do-while needs
		// at least one argument, which main guarantees.
		int procStatus = NDE_SUCCESS;
		int i = 0;
		//  Go through the arguments and determine their meaning
		do
		{
			if ( args[i].equalsIgnoreCase( HELP ) )			//  If it's asking for help, display the help information
			{
				displayHelp ( args );
				procStatus = NDE_EXIT;						//  Help is OK: no parsing needed
			}
			else
				if ( args[i].equalsIgnoreCase( VERSION ) )			//  If it's asking for version, 
				{													//  display the version information
					displayVersion();
					procStatus = NDE_EXIT;						//  Version is OK: no parsing needed
				}
				
		} while ( ++i < args.length );
		if (procStatus != NDE_EXIT)
		{
			for ( i = 0; i < args.length && procStatus == NDE_SUCCESS; i++ )
			{
				try
				{
					/*
					** Check whether the argument is one
					** that is followed by a parameter value
					*/
					if ( args[i].equalsIgnoreCase( SQLFILE ) )
					{
						// Option names match ignoring case. A missing value surfaces as
						// ArrayIndexOutOfBoundsException, caught below. A value that looks like an
						// option stops the loop through procStatus.
						sqlfile = args[i+1];	//  SQL file to be written to
						if ( validateValue ( args[i+1], args[i] ) == true )
						{
							i++;
							sqlFileSpecified = true;
						}
						else
							procStatus = NDE_FAILURE;	
					}						
					else if ( args[i].equalsIgnoreCase( BAROC ) )
					{						
					  baroc_loadfile = args[i+1];	// Load file which lists the BAROC files		
					  if ( validateValue ( args[i+1], args[i] ) == true )
						i++;
					  else
						procStatus = NDE_FAILURE;
					}
					else if ( args[i].equalsIgnoreCase( CLASSNO ) )
					{	
					  // The value is parsed before validateValue runs. So "-classno x" fails as a
					  // number, while "-classno -5" parses and is then rejected as a missing
					  // value.
					  classID = new Integer(args[i+1] );
					  if ( validateValue ( args[i+1], args[i] ) == true )
						i++;
					  else
						procStatus = NDE_FAILURE;
					}	  
					else if ( args[i].equalsIgnoreCase( LOOKUPFILE ) )
					{							  
					   lookupfile = args[i+1];	//  lookupfile to be written to
					   if ( validateValue ( args[i+1], args[i] ) == true )
					   {
						 i++;
						 lookupFileSpecified = true;
					   }
				  	   else
					    procStatus = NDE_FAILURE;
					}
					else	// not really interested in any other argument coming in
						System.out.println( String.format( "Warning - Argument %s is not recognised and was ignored", args[i] ) );
				}			
				catch ( ArrayIndexOutOfBoundsException e )
				{	
					System.out.println("Error - Please check command line - There is a missing value" );
					System.exit( APPLICATION_ERROR );
				}
				catch ( NumberFormatException e )
				{
					System.out.println("Error - A valid integer must be supplied for the Class No" );
					System.exit( APPLICATION_ERROR );					
				}	
			}
		}
		return procStatus;
	}
	
	/**
	 * Validates that the value to a command line parm does 
	 * not look like the next command line parm rather than a value
	 * for the original command line parm.
	 * 
	 * @param value After command parameter
	 * @param command Command parameter
	 * @return -  true if valid value
	 */
	private boolean validateValue( String value, String command )
	{
		// Any value beginning with '-' is refused, including negative numbers and paths that start
		// with '-'.
		if ( value.startsWith ( "-" ) )
		{
			System.out.println("Error - The value is missing for argument " + command );
			return false;
		}
		return true;
	}
	/**
	 * Read the baroc load file line by line and added each element to linked list. 
	 *    
	 * @throws IOException
	 */
	private void barocLoadFile() throws IOException
	{
		if ( baroc_loadfile == null )
		{  
			throw new IOException( "No file specified to read BAROC files from" );
		}
		BufferedReader br = new BufferedReader ( new FileReader ( baroc_loadfile ) );
		//  Load file speced to read baroc files from
		String line ;
		//  Check to see if the load file contained a path and save it for later 
		File file = new File ( baroc_loadfile );
		// Each listed file is taken relative to the load file's directory: load file dir/load.txt
		// with line a.baroc gives dir/a.baroc. The prefix is added to every line, blank ones
		// included.
		String parent_dir =file.getParent();
		String path = "";
		if ( parent_dir != null )
			path = parent_dir + File.separator;
		while ( ( line = br.readLine() ) != null ) 
		{
			line = path + line;
		   baroc_filelist.add( line );
		} 		
		br.close();
	}
  	
	/**
	 * With no arguments, the usage line names "java" plus this class; otherwise it shows args[0].
	 */
	private static void displayHelp( String[] args )
	{
		String command = null;
		if ( args.length >= 1 )
		{
			command = args[0];
		}
		else
		{
			command = "java " + Baroc.class.getName();
		}

		// Only the first line is a MessageFormat pattern; the rest are printed as they are.
		MessageFormat mf = new MessageFormat( helpTxt[0] );
		System.out.println( mf.format( new Object[]{ command } ) );
		for ( int i = 1; i < helpTxt.length; ++i )
		{
			System.out.println( helpTxt[i] );
		}
	}
	
	/**
	 * The main method 
	 * @param args  
	 */
	public static void main( String[] args )
	{
		int processingStatus = NDE_SUCCESS;
		
		
		if ( args.length == 0 )
		{
			displayHelp( args );
			System.exit( APPLICATION_ERROR );
		}
		else
		{	
			Baroc baroc = new Baroc();	
			// NDE_EXIT ends with APPLICATION_STOP (0) and NDE_FAILURE with APPLICATION_ERROR (2).
			switch ( processingStatus = baroc.processCmdLine( args ) )
			{
				case NDE_EXIT :
					System.exit( APPLICATION_STOP );
					break;
				case NDE_FAILURE:
					System.out.println("Error - Invalid command line arguments." );
					System.exit( APPLICATION_ERROR );
					break;
				case NDE_SUCCESS:
				default :
					baroc.barocParse();
			}
		}		
	}
}
