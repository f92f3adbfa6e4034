/*
 * Groups results under index letters and finds where a typed letter falls among them. Each entry
 * added through addAlpha is stored under its letter, upper-cased unless the map is case sensitive,
 * in a HashIndex that is read both by key and by position. getLetterForResult works out which
 * letter a result belongs under, and can skip a leading "The ", "A " or "An ". getIndexForAlpha
 * maps a letter to an entry position, and updateAlphas turns each entry's count into a running
 * offset, so both depend on the HashIndex's position order. The add, index and update methods lock
 * on the map itself; the plain getters and setters do not.
 */
package com.galdetix.director.data;

import com.galdetix.util.Ln;

import java.util.Set;

public class DirectorLookupMap implements LookupMap
{
    /**
     * Letter-keyed entries that are also read by position; the first addAlpha creates this, so
     * every reader treats null as an empty map.
     */
    private HashIndex<String,DirectorLookupAlpha> _alphas               = null;
    private boolean                               _isCaseSensitive      = false;
    /**
     * Set and cleared by updateAlphas around its offset pass.
     */
    private boolean                               _isUpdatingAlphas     = false;
    /**
     * updateAlphas recomputes offsets only while this is 1 or less.
     */
    private int                                   _resultsPerRow        = 1;
    private final boolean                   _numbersAfterLetters    = false;
    
    /**
     * When true, getLetterForResult skips a leading "The ", "A " or "An " before it picks the
     * letter.
     */
    private boolean                         _ignoreStandardPrefixes = true;

    /**
     * Stores an entry under its normalised letter, and a null or empty letter becomes a single
     * space. An entry whose key is already present is dropped, so the first one added wins: when
     * the map is not case sensitive, entries lettered "b" and then "B" both map to the key "B" and
     * only the "b" entry is kept. Exceptions are logged, not thrown.
     */
    public void addAlpha( DirectorLookupAlpha alpha )
    {
        if( alpha == null )
        {
            return;
        }
        try
        {
            synchronized( this )
            {
                String letter;
                if( _alphas == null )
                {
                    _alphas = new HashIndex<String,DirectorLookupAlpha>();
                }
                letter = alpha.getLetter();
                if( ( letter == null )||( letter.length() == 0 ))
                {
                    letter = " ";
                }
                if( !_isCaseSensitive )
                {
                    letter = letter.toUpperCase();
                }
                // The duplicate check must use the folded key, because getAlphaWithLetter does no
                // case folding of its own.
                if( getAlphaWithLetter( letter ) != null )
                {
                    return;
                }
                _alphas.put( letter, alpha );
            }
        }
        catch( Exception e )
        {
            Ln.e( e );
        }
        return;
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#getAlphaAt(int)
     */
    @Override
    public LookupAlpha getAlphaAt( int position )
    {
        // Positions follow the HashIndex's own order.
        if( _alphas != null )
        {
            return( _alphas.elementAt( position ));
        }
        return( null );
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#getAlphaWithLetter(java.lang.String)
     */
    @Override
    public LookupAlpha getAlphaWithLetter( String letter )
    {
        // Exact key lookup with no case folding, so when the map is not case sensitive the caller
        // must pass an upper-case letter, as addAlpha does.
        if( _alphas != null )
        {
            return( _alphas.get( letter ));
        }
        return( null );
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#getIndexForAlpha(java.lang.String)
     */
    @Override
    public int getIndexForAlpha( String letter )
    {
        int size;
        int rval;
        int i;
        int compareVal;

        // Returns the position of the entry whose letter equals the input. Failing that, it
        // returns the last position in index order whose letter sorts before the input, or 0 when
        // none does. It returns -1 for null or empty input, an empty map, or an exception.
        // Example: letters A, C, E with input "D" record 0 for A, then 1 for C, skip E, and return
        // 1.
        rval = -1;
        if(( letter == null )||( letter.length() == 0 ))
        {
            return( rval );
        }
        if( _alphas == null )
        {
            return( rval );
        }
        try
        {
            synchronized( this )
            {
                // Only the input is upper-cased; each label is compared as getLetter returns it,
                // not as its stored key.
                if( !_isCaseSensitive )
                {
                    letter = letter.toUpperCase();
                }
                // From here on the result is at least 0, even if every entry is skipped.
                rval = 0;
                size = numAlphas();
                for( i = 0; i < size; i++ )
                {
                    LookupAlpha alpha;
                    String label;

                    alpha = getAlphaAt( i );
                    if( alpha == null )
                    {
                        continue;
                    }
                    label = alpha.getLetter();
                    if(( label == null )||( label.length() == 0 ))
                    {
                        continue;
                    }
                    // String.compareTo orders by UTF-16 code units, so "#" and the digits sort
                    // before the upper-case letters.
                    compareVal = letter.compareTo( label );

                     // [a-z]* must match the whole label, so for "#" a label "ab" breaks while
                     // "Ab" returns its position; either way the loop ends at the first usable
                     // entry.
                     if(  letter.equals( "#" ) )
                     {
                         // "#" resolves to the first usable entry, or to 0 if that entry is lowercase
                         if( label.matches( "[a-z]*" ) )
                         {
                             break;
                         }
                         return i;
                     }         

                     // There is no break on a smaller label, so a later position whose label also
                     // sorts before the input replaces the earlier one.
                     if( compareVal == 0 )
                    {
                        /*
                         * Found it!
                         */
                        rval = i;
                        break;
                    }
                    else if( compareVal > 0 )
                    {
                        /*
                         * We're getting closer.
                         * Store the position we found, but on the next pass look further.
                         */
                        rval = i;
                    }
                }
            }
        }
        catch( Exception e )
        {
            Ln.e( e );
            // Any partial result is discarded on failure.
            rval = -1;
        }
        return( rval );
    }

    /**
     * Returns the letter a result is filed under: null for a null result, "" with a log line for a
     * missing name, otherwise a first character upper-cased unless the map is case sensitive. On
     * an exception the letter found so far is returned, which may be null.
     */
    public String getLetterForResult( Result result )
    {
        String letter = null;
        String name;
        try
        {
            if( result == null )
            {
                return( letter );
            }
            name = result.getName();
            if(( name == null )||( name.length() == 0 ))
            {
                Ln.e( "Unable to get an alpha lookup letter for result.  No name: "+ result );
                return( "" );
            }

            if( !_ignoreStandardPrefixes )
            {
                // Takes the first character as it is, even if it is punctuation or a space.
                letter = name.substring( 0, 1 );
            }
            else
            {
                // Keep stripping off leading articles
                int length;
                boolean isFinished = false;

                length = name.length();
                // Each pass looks at the current first character, and stripping an article sets
                // isFinished back to false so the shortened name is checked again. Example: "The
                // Matrix" gives "M" on the first pass, the name becomes "Matrix", and the second
                // pass settles on "M".
                while( !isFinished && ( length > 0 ) )
                {
                    length = name.length();

                    if( length == 0 )
                        continue;

                    letter = name.substring( 0, 1 );

                    if( letter == null )
                        continue;

                    if( !_isCaseSensitive )
                    {
                        letter = letter.toUpperCase();
                    }

                    // A first character that is not a letter or digit is returned as the letter,
                    // and no article is checked.
                    if( Character.isLetterOrDigit( letter.charAt( 0 ) ) )
                    {
                        isFinished = true;
                    }
                    else
                    {
                        isFinished = true;
                        continue;
                    }

                    // Marks a strip so length is refreshed before the next article test, which
                    // keeps that test's substring bounds inside the shortened name.
                    boolean hitTheShould = false;

                    // Leading "The "
                    if( letter.equalsIgnoreCase( "T" ) && length > 4 )
                    {
                        String maybeThe;

                        // length > 4 guarantees a character follows "The ", so substring(4, 5)
                        // stays in range; a name that is exactly "The " is filed under "T".
                        maybeThe = name.substring( 0, 4 );
                        if( maybeThe != null && maybeThe.equalsIgnoreCase( "The " ) )
                        {
                            letter = name.substring( 4, 5 );
                            name = name.substring( 4, length );
                            isFinished = false;
                            hitTheShould = true;
                        }
                    }

                    if( hitTheShould )
                    {
                        length = name.length();
                        hitTheShould = false;
                    }

                    // Leading "A " or "An "
                    if( letter.equalsIgnoreCase( "A" ) )
                    {
                        String maybeArticle;

                        // Is it "A "
                        if( length > 2 )
                        {
                            // length > 2 guarantees a character follows "A "; "A Bug" becomes
                            // "Bug" with letter "B".
                            maybeArticle = name.substring( 0, 2 );
                            if( maybeArticle != null && maybeArticle.equalsIgnoreCase( "A " ) )
                            {
                                letter = name.substring( 2, 3 );
                                name = name.substring( 2, length );
                                isFinished = false;
                                hitTheShould = true;
                            }
                        }

                        if( hitTheShould )
                        {
                            length = name.length();
                            hitTheShould = false;
                        }

                        // or is it "An "
                        if( length > 3 )
                        {
                            // "An Owl" becomes "Owl" with letter "O", while "Anna" fails the space
                            // test and stays under "A".
                            maybeArticle = name.substring( 0, 3 );
                            if( maybeArticle != null && maybeArticle.equalsIgnoreCase( "An " ) )
                            {
                                letter = name.substring( 3, 4 );
                                name = name.substring( 3, length );
                                isFinished = false;
                                hitTheShould = true;
                            }
                        }
                    }
                }
            }

            // Also upper-cases the letter from the branch that skips article stripping.
            if( !_isCaseSensitive )
            {
                letter = letter.toUpperCase();
            }
        }
        catch( Exception e )
        {
            Ln.e( e );
        }
        return( letter );
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#getResultsPerRow()
     */
    @Override
    public int getResultsPerRow()
    {
        return( _resultsPerRow );
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#isCaseSensitive()
     */
    @Override
    public boolean isCaseSensitive()
    {
        return( _isCaseSensitive );
    }

    public boolean isIgnoreStandardPrefixes()
    {
        return _ignoreStandardPrefixes;
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#isUpdatingAlphas()
     */
    @Override
    public boolean isUpdatingAlphas()
    {
        return( _isUpdatingAlphas );
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#keySet()
     */
    @Override
    public Set<String> keySet()
    {
        if( _alphas != null )
        {
            // Returns null, not an empty set, when no entry was ever added.
            return( _alphas.keySet());
        }
        return( null );
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#numAlphas()
     */
    @Override
    public int numAlphas()
    {
        if( _alphas != null )
        {
            return( _alphas.size());
        }
        return( 0 );
    }

    public void setIgnoreStandardPrefixes( boolean useStandardPrefixes )
    {
        // A true argument turns article stripping on in getLetterForResult.
        this._ignoreStandardPrefixes = useStandardPrefixes;
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#setIsCaseSensitive(boolean)
     */
    @Override
    public void setIsCaseSensitive( boolean isCaseSensitive )
    {
        // Existing keys keep the case they were stored in; only later adds and lookups use the new
        // setting.
        _isCaseSensitive = isCaseSensitive;
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#setResultsPerRow(int)
     */
    @Override
    public void setResultsPerRow( int resultsPerRow )
    {
        // Values above 1 make updateAlphas leave every offset as it was.
        _resultsPerRow = resultsPerRow;
    }

    /* (non-Javadoc)
     * @see com.galdetix.director.data.LookupMap#updateAlphas()
     */
    @Override
    public void updateAlphas()
    {
        int offset;
        int size;
        int i;
        DirectorLookupAlpha alpha;

        // An empty map returns before the updating flag is raised.
        if(( _alphas == null )||( _alphas.size() == 0 ))
        {
            return;
        }

        // Raised outside the lock, so it already reads true while this call waits for other locked
        // work.
        _isUpdatingAlphas = true;
        try
        {
            synchronized( this )
            {
                // Offsets are only computed for one result per row
                if( _resultsPerRow <= 1 )
                {
                    // Each entry's offset is the sum of the counts of all non-null entries before
                    // it in index order. Example: counts 3, 0, 5 give offsets 0, 3, 3.
                    offset = 0;
                    size = _alphas.size();
                    for( i = 0; i < size; i++ )
                    {
                        alpha = _alphas.elementAt( i );
                        if( alpha == null )
                        {
                            continue;
                        }
                        alpha.setOffset( offset );
                        offset = offset + alpha.getCount();
                    }
                }
            }
        }
        catch( Exception e )
        {
            Ln.e( e );
        }
        // Cleared even after a logged exception, because the catch does not rethrow.
        _isUpdatingAlphas = false;
        return;
    }
}
