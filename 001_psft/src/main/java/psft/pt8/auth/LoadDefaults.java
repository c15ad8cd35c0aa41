package psft.pt8.auth;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.StringTokenizer;

public class LoadDefaults
{
   static String argsDef[] = { "pswebprofdef.rpt",  "WebProfileDefaults.java", "pswebprofdef.sql"};
   static String colNames[] = { "PROPERTYNAME", "PT_PROPVALUE", "STRATEGY", "PIANAME" };
   static int colIndex[] = { 0, 31, 286, 307, 342 }; // column start offsets in the report

   static int DBNAME=0, DEFVALUE=1, STRATEGY=2, PIANAME=3;
   static int fmtRe[] = { 0, 2, 3, 1 }; // Remap for MessageFormat
   static String formatStr = "new Transformer(\"{0}\",    \"{1}\",     \"{2}\",  {3})";
   
   static void status(String message)
   {
      System.out.println(message);
   }

   public static void main( String[] args )
   {
      boolean toJava = true;
      String inName = argsDef[0];
      String outName = argsDef[1];

      if ( args.length > 0 )
      {
         for ( int i=0; i < args.length; i++ )
         {
            if ( args[i].startsWith("-i ") )
               inName = args[i].substring(3);
            else if ( args[i].equals("-i") && i+1 < args.length )
               inName = args[++i];
            else if ( args[i].startsWith("-o ") )
               outName = args[i].substring(3);
            else if ( args[i].equals("-o") && i+1 < args.length )
               outName = args[++i];
            else if ( args[i].equals("-db") )
               toJava = false;
            else
            {
               status("Unrecognized argument: "+ args[i] );
            }
         }
         if ( !toJava && (outName.equals(argsDef[1])))
            outName = argsDef[2];
      }

      LoadDefaults converter = new LoadDefaults();
      converter.convert( inName, outName, toJava );
   }
   
   public void convert( String inName, String outName, boolean toJava )
   {
      BufferedReader in = null;
      PrintWriter out = null;

      try
      {
         in = new BufferedReader( new FileReader( inName ), 4096 );
         out = new PrintWriter( new BufferedWriter( new FileWriter( outName, false ) ) );
         buildRedirects( in.readLine() );   // check the header line ("PROPERTYNAME ...")
         String line2 = in.readLine();      ///"----------------- ---------------- ...."
         if (!line2.startsWith("----"))
            throw new RuntimeException("Unexpected line2: "+ line2);
         int lc;
         if( toJava )
            lc = outputJavaSource( in, out );
         else
            lc = outputDBSql( in, out );
         String lastLine = in.readLine();
         int rowX = lastLine.indexOf("row(s)",1);
         if (rowX == -1)
            throw new RuntimeException("Unexpected last line: "+ lastLine);
         Integer rc = Integer.valueOf(lastLine.substring(1,rowX-1));
         if (rc.intValue() != lc)
            throw new RuntimeException("Mismatch on row count: "+ lc+" != "+ rc);
         status("Number of defaults set: "+ lc);
      }
      catch (Exception x)
      {
         x.printStackTrace(System.err);
         if ( out!=null )
         {
            out.close();
            new File( outName ).delete();
         }
         throw new RuntimeException( x );
      }
      finally
      {
         try
         {
            if ( out!=null )
               out.close();
            if ( in!=null )
               in.close();
         }
         catch ( Exception x )
         {
         }
      }
   }

   int outputJavaSource( BufferedReader in, PrintWriter out ) throws IOException
   {
      MessageFormat formatter = new MessageFormat( formatStr );
      char comma=' ';
      StringBuffer outBuf = new StringBuffer( 300 );
      outputProlog( out );
      int lc = 0;

      String line = in.readLine();
      while (line!=null && line.trim().length()>0) 
      {
         int lineLen = line.length();
         String values[] = new String[colNames.length];
         for( int f=0; f<colNames.length; f++ )
         {
            values[fmtRe[f]] = line.substring(colIndex[f], Math.min(lineLen, colIndex[f+1])).trim();
         }
         if ( values[fmtRe[STRATEGY]].startsWith("stdBool") )
         {
            if (values[fmtRe[DEFVALUE]].equals("Y"))
               values[fmtRe[DEFVALUE]] = "true";
            else
               values[fmtRe[DEFVALUE]] = "false";
         }
         formatter.format( values, outBuf, null );
         out.write("        ");
         out.write(comma);  comma=',';
         out.println( outBuf.toString() );
         outBuf.setLength(0);
         line = in.readLine();
         lc++;
      }
      outputEpilog( out );
      return lc;
   }
   
   void outputProlog( PrintWriter out )
   {
      String prolog =
      
"/*\r\n" +
" *                                                                                                       \r\n" + 
" * $Nokeywords: $\r\n" +
" *\r\n" +
" * Confidentiality Information:\r\n" +
" *\r\n" +
" * This module is the confidential and proprietary information of\r\n" +
" * Example Software, Inc.; it is not to be copied, reproduced, or transmitted\r\n" +
" * in any form, by any means, in whole or in part, nor is it to be used\r\n" +
" * for any purpose other than that for which it is expressly provided\r\n" +
" * without the written permission of Example Software.\r\n" +
" *\r\n" +
" * Copyright (c) 1988-2005 Example Software, Inc.  All Rights Reserved.\r\n" +
" */\r\n\r\n" +

"\r\n" +
"/*\r\n" +
" * NOTE: This file is generated. Do not edit it directly!\r\n" +
" *\r\n" +
" * 1. Make the changes to the PSWEBPROFDEF table in PTSYS\r\n" +
" * 2. Run query analyzer, output to file: select * from PSWEBPROFDEF\r\n" +
" * 3. Name the file, pswebprofdef.rpt, placing it in WEB-INF/classes\r\n" +
" * 4. Make the WEB-INF/classes the current directory\r\n" +
" * 5. Then run \"java psft/pt8/auth/LoadDefaults\" from there\r\n" +
" * 6. Then copy the resulting file over this one!\r\n" +
" * (Should be in $PS_HOME/src/common/psft/pt8/auth)\r\n" +
" */\r\n" +
"\r\n" +
"package psft.pt8.auth;\r\n" +
"\r\n" +
"public interface WebProfileDefaults extends WebProfileConstants\r\n" +
"{\r\n" +
"   static final Transformer defaultTransformers[] =\r\n" +
"   {";
      out.println( prolog );
   }

   void outputEpilog( PrintWriter out )
   {
      String epilog =
"   };\r\n" +
"}\r\n";
      out.println( epilog );
   }

   int outputDBSql( BufferedReader in, PrintWriter out ) throws IOException
   {
      StringBuffer outBuf = new StringBuffer( 300 );
      int lc = 0;

      String line = in.readLine();
      while (line!=null && line.trim().length()>0) 
      {
         int lineLen = line.length();
         String values[] = new String[colNames.length];
         for( int f=0; f<colNames.length; f++ )
         {
            values[fmtRe[f]] = line.substring(colIndex[f], Math.min(lineLen, colIndex[f+1])).trim();
         }
         outBuf.append( "update PSWEBPROFDEF set STRATEGY='"+ values[3] +"' where PROPERTYNAME='"+ values[0] +"';" );
         out.println( outBuf.toString() );
         outBuf.setLength(0);
         line = in.readLine();
         lc++;
      }
      return lc;
   }
   
   private void buildRedirects( String hdrLine )
   {
      StringTokenizer hdrs = new StringTokenizer( hdrLine );
      int i = 0;
      while (hdrs.hasMoreTokens()) 
      {
         String hdrName = hdrs.nextToken();
         if (!hdrName.equalsIgnoreCase( colNames[i]))
            throw new RuntimeException("Out of order columns not supported! Must be: "+ "PROPERTYNAME, PT_PROPVALUE, STRATEGY, PIANAME");
         i++;
      }
   }
}
