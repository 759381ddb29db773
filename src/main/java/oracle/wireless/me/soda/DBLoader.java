package oracle.wireless.me.soda;

import java.io.IOException;
import java.io.Reader;

// Loader for comma-separated text format

public class DBLoader {
  /**
   * Character classes and actions are bit flags, so one table row can match several classes and
   * combine actions.
   */
  static final int SPC=1, QT=2, NL=4, SEP=8, OTR=16;
  static final int A=1, C=2, L=4, R=8, Q=0x10;          
  static final int INIT=0, STR=1, QSTR=2, QCK=3, NEXT=4;

  static boolean isSpace(char ch) {
    return ch==' ' || ch=='\t';
  }

  static boolean isTerm(char ch) {
    return ch=='\r' || ch=='\n';
  }

  /**
   * Row and column are reported 1-based. The row counts records, not physical lines, since blank
   * lines are skipped.
   */
  static void badCSV(int r, int c, String s) {
    throw new DBException(DBException.BAD_CSV, new String[]{(r+1)+"",(c+1)+"",s});
  }

  // State table for the CSV state machine: for each state, the transitions as
  // { character types, actions, next state }
  // Actions: A appends the character to the value, C consumes it,
  // L ends a value, R ends a record, Q sets or clears the current quote
  static final int TRANS[][][] = {
    { // Before a value
      { SPC|NL, C    , INIT }, // skip spaces and empty lines
      { SEP   , C|L  , NEXT }, // empty first value
      { QT    , C|Q  , QSTR }, // go to data with a quote
      { OTR   , A|C  , STR  }, // go to usual non-quoted data
    },
    { // Non-quoted data
      { SPC|OTR, A|C , STR  }, // keep all data in the string
      { SEP   , C|L  , NEXT }, // end of value
      { NL    , C|L|R, INIT }, // end of value and record
      { QT    , C|Q  , QSTR }, // continue with quoted data
    },
    { // Quoted data
      { SPC|NL|SEP|OTR, A|C, QSTR }, // keep all data in quotation
      { QT    , C    , QCK  }, // quote inside the data => quote check mode
    },
    { // Quote check
      { QT    , A|C  , QSTR }, // doubled quote stands for the quote itself
      { SPC|NL|SEP|OTR, Q, STR }, // closing quote, handle the character again
    },
    { // Before a later value of the record
      { SPC   , C    , NEXT }, // skip spaces
      { SEP   , C|L  , NEXT }, // empty value
      { NL    , C|L|R, INIT }, // empty last value, end of record
      { QT    , C|Q  , QSTR }, // go to data with a quote
      { OTR   , A|C  , STR  }, // go to usual non-quoted data
    }
  };

  /**
   * State, the partial value and quote persist across read chunks, so a value may span buffers.
   * Returns the number of records loaded.
   */
  public static int loadCSV(DBClass cls, Reader in, int[] allC) throws IOException {
    int line = 0;
    String[] values = new String[allC.length];
    char[] buf = new char[DBSession.BUFSIZE];
    char quote = 0;
    int where = 0, col = 0, status = INIT;
    StringBuffer out = new StringBuffer();
    for(int bn; (bn=in.read(buf, 0, buf.length))!=-1; where=0) {
      while(where<bn) {
        char ch = buf[where];
        int chType;
        switch (ch) {    // ! Classify the input character
          case ' ' : case '\t': chType = SPC; break;
          case '\r': case '\n': chType = NL; break;
          case ',' : chType = SEP; break;
          case '\'': case '"':
            // Inside quotes only the opening quote character is special, so 'a"b' reads as a"b.
            chType = (quote!=0&&ch!=quote?OTR:QT); break;
          default  : chType = OTR;
        }
        int[][] trA = TRANS[status];
        int rn = trA.length;
        int rw = 0;
        while(rw<rn && (trA[rw][0]&chType)==0) rw++;
         // Illegal transition
        if(rw==rn) badCSV(line, col, "Invalid character: "+ch);

        int[] tr = trA[rw];
        int action = tr[1]; status = tr[2];

        // A quote opens quoting; any other character leaving quote check mode clears it.
        if((action&Q)!=0) quote = (chType==QT?ch:0);
        if((action&A)!=0) out.append(ch);
        if((action&C)!=0) where++;
        if((action&L)!=0) {
          if(col==values.length) badCSV(line, col, "Too many values");
          // An empty value stays null. Unquoted trailing spaces are kept, while leading spaces are
          // skipped in INIT and NEXT.
          if(out.length()>0) values[col] = out.toString();
          col++;
          out.delete(0, out.length());
        }
        if((action&R)!=0) {
          if(col!=values.length) badCSV(line, col, "Too few values");
          cls.create(allC, values); col = 0; // Add the record
          // values is reused for every record, so it must be cleared to keep earlier values from
          // leaking into null fields.
          for(int i=0; i<values.length; i++) values[i] = null; // For NULL values
          line++;
        }
      }
    }
    // The last record must end with a line break.
    if(status!=INIT||col!=0) badCSV(line, col, "Incomplete record at the end");
    return line;
  }

}
