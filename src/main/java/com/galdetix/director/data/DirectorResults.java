/*
 * Holds results in an index keyed by id, along with paging counts for a partly loaded list, an
 * optional letter index built as results arrive, and a free-form metadata map. Both add methods
 * store the result and update the total while the list is the complete first page. When the letter
 * index is enabled, they also add the result to its letter's count. clear resets contents and
 * paging but keeps the settings for duplicates and the lookup map.
 */
package com.galdetix.director.data;

import com.galdetix.util.Ln;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DirectorResults<T extends Result> implements Results<T>
{
	private String _description;
	private boolean _isBusy;
	private HashIndex<String, T> _results;
	/**
	 * Built lazily by the add methods when _createLookupMap is set; its prefix and case settings
	 * are fixed when it is created.
	 */
	private DirectorLookupMap _lookupMap;
	private boolean _createLookupMap = false;
	private boolean _lookupIgnoresPrefixes = true;
	private boolean _lookupIsCaseSensitive = false;
	private boolean _allowDuplicates;
	/**
	 * Position of the first held result within the full list; together with _totalCountAvailable
	 * it drives hasMore.
	 */
	private int _startingOffset = 0;
	private int _totalCountAvailable = 0;
	private HashMap<String, Object> _metaData = null;

	public DirectorResults()
	{
		_isBusy = false;
		_allowDuplicates = false;
	}

	@Override
	public void addMetaData(String key, Object value)
	{
		try
		{
			// Null or empty keys are ignored, while a null value is stored.
			if(key == null || key.length() == 0) return;

			if(_metaData == null)
			{
				_metaData = new HashMap<String, Object>();
			}

			_metaData.put(key, value);
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
	}

	public boolean addResult(T result)
	{
		// Results without an id are rejected, since the id is the key.
		if(result == null) return false;

		try
		{
			String key = result.getId();
			if(key == null || key.length() == 0) return false;

			if(_results == null)
			{
				_results = new HashIndex<String, T>();
			}

			// Applied again on every add, so a later setAllowDuplicates call takes effect.
			_results.setAllowDuplicates(_allowDuplicates);

			// Checked before the put, against the size before insertion. Example: offset 0, total
			// 5 and size 5 means the total becomes the new size after the add; a total of 100 set
			// from elsewhere stays 100.
			boolean shouldUpdateTotal = ((_startingOffset == 0) && (_totalCountAvailable == size()));

			_results.put(key, result);

			if(shouldUpdateTotal)
			{
				_totalCountAvailable = _results.size();
			}

			if(_createLookupMap)
			{
				if(_lookupMap == null)
				{
					_lookupMap = new DirectorLookupMap();
					_lookupMap.setIgnoreStandardPrefixes(_lookupIgnoresPrefixes);
					_lookupMap.setIsCaseSensitive(_lookupIsCaseSensitive);
				}

				// A new letter's offset starts where the last letter's range ends, so a last alpha
				// at offset 3 with count 4 gives 7. A repeated letter only increments its count
				// and shifts no later letter, so offsets hold only when results arrive grouped by
				// letter in order.
				String letter = _lookupMap.getLetterForResult(result);
				if(letter != null)
				{
					DirectorLookupAlpha alpha = (DirectorLookupAlpha) _lookupMap.getAlphaWithLetter(letter);
					if(alpha == null)
					{
						alpha = new DirectorLookupAlpha(letter);
						int size = _lookupMap.numAlphas();
						LookupAlpha lastAlpha = _lookupMap.getAlphaAt(size - 1);
						if(lastAlpha != null)
						{
							alpha.setOffset(lastAlpha.getOffset() + lastAlpha.getCount());
						}

						_lookupMap.addAlpha(alpha);
					}

					alpha.incrementCount(1);
				}
			}

			return true;
		}
		catch (Exception e)
		{
			Ln.e(e);
		}

		return false;
	}

	/**
	 * Same bookkeeping as addResult, but places the result at index. The letter index still
	 * appends a new letter after the last one, whatever the position.
	 */
	public boolean addResultAt(T result, int index)
	{
		if(result == null) return false;

		try
		{
			String key = result.getId();
			if(key == null || key.length() == 0) return false;

			if(_results == null)
			{
				_results = new HashIndex<String, T>();
			}

			_results.setAllowDuplicates(_allowDuplicates);

			boolean shouldUpdateTotal = ((_startingOffset == 0) && (_totalCountAvailable == size()));

			_results.putAt(key, result, index);

			if(shouldUpdateTotal)
			{
				_totalCountAvailable = _results.size();
			}

			if(_createLookupMap)
			{
				if(_lookupMap == null)
				{
					_lookupMap = new DirectorLookupMap();
					_lookupMap.setIgnoreStandardPrefixes(_lookupIgnoresPrefixes);
					_lookupMap.setIsCaseSensitive(_lookupIsCaseSensitive);
				}

				String letter = _lookupMap.getLetterForResult(result);
				if(letter != null)
				{
					DirectorLookupAlpha alpha = (DirectorLookupAlpha) _lookupMap.getAlphaWithLetter(letter);
					if(alpha == null)
					{
						alpha = new DirectorLookupAlpha(letter);
						int size = _lookupMap.numAlphas();
						LookupAlpha lastAlpha = _lookupMap.getAlphaAt(size - 1);
						if(lastAlpha != null)
						{
							alpha.setOffset(lastAlpha.getOffset() + lastAlpha.getCount());
						}

						_lookupMap.addAlpha(alpha);
					}

					alpha.incrementCount(1);
				}
			}

			return true;
		}
		catch(Exception e)
		{
			Ln.e(e);
		}

		return false;
	}

	/**
	 * Reuses the index object, while the lookup map is dropped and rebuilt by the next add. The
	 * duplicate, case and prefix settings are kept.
	 */
	public void clear()
	{
		try
		{
			if(_results != null)
			{
				_results.clear();
			}

			_lookupMap = null;
			_totalCountAvailable = 0;
			_startingOffset = 0;
			_description = null;
			_isBusy = false;

			if(_metaData != null)
			{
				_metaData.clear();
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
	}

	@Override
	public String getDescription()
	{
		return _description;
	}

	@Override
	public LookupMap getLookupMap()
	{
		return _lookupMap;
	}

	@Override
	public Object getMetaData(String key)
	{
		try
		{
			if(_metaData == null || key == null || key.length() == 0) return null;

			return _metaData.get(key);
		}
		catch (Exception e)
		{
			Ln.e(e);
			return null;
		}
	}

	@Override
	public int getStartingOffset()
	{
		return _startingOffset;
	}

	@Override
	public int getTotalCountAvailable()
	{
		return _totalCountAvailable;
	}

	@Override
	public boolean hasMore()
	{
		// Example: offset 20 with 20 held and a total of 50 gives 40 < 50, so more remain.
		return ((_startingOffset + size()) < _totalCountAvailable);
	}

	public boolean isAllowDuplicates()
	{
		return _allowDuplicates;
	}

	@Override
	public boolean isBusy()
	{
		return _isBusy;
	}

	@Override
	public T resultAt(int index)
	{
		T result = null;

		if(_results != null)
		{
			result = _results.elementAt(index);
		}

		return result;
	}

	@Override
	public T resultWithId(String id)
	{
		T result = null;

		if(_results != null)
		{
			result = _results.get(id);
		}

		return result;
	}

	@Override
	public ArrayList<T> results()
	{
		// Null, not an empty list, before the first successful add.
		ArrayList<T> result = null;

		if(_results != null)
		{
			result = _results.getList();
		}

		return result;
	}

	public void setAllowDuplicates(boolean value)
	{
		_allowDuplicates = value;
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	public void setIsBusy(boolean value)
	{
		_isBusy = value;
	}

	/**
	 * Affects only a lookup map created after this call.
	 */
	public void setIsCaseSensitive(boolean value)
	{
		_lookupIsCaseSensitive = value;
	}

	public void setLookupMap(DirectorLookupMap lookupMap)
	{
		_lookupMap = lookupMap;
	}

	public void setLookupMapIgnoresStandardPrefixes(boolean value)
	{
		_lookupIgnoresPrefixes = value;
	}

	@Override
	public void setShouldCreateLookupMap(boolean value)
	{
		_createLookupMap = value;
	}

	public void setStartingOffset(int offset)
	{
		_startingOffset = offset;
	}

	public void setTotalCountAvailable(int totalCount)
	{
		_totalCountAvailable = totalCount;
	}

	@Override
	public int size()
	{
		int result = 0;

		if(_results != null)
		{
			result = _results.size();
		}

		return result;
	}

	/**
	 * Sorts the list from getList using each result's compareTo, then reverses it for descending
	 * order; exceptions are logged.
	 */
	public void sortByName(boolean ascending)
	{
		try
		{
			ArrayList<T> list = _results.getList();
			Collections.sort(list);
			if(!ascending)
			{
				Collections.reverse(list);
			}
		}
		catch (Exception e)
		{
			Ln.e(e);
		}
	}

}
