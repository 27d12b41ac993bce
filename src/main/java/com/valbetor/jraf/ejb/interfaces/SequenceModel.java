/*
 * Serializable value holder pairing a long index with a name, where the name also serves as the
 * primary key; equality and hashing both use the two fields.
 */
package com.valbetor.jraf.ejb.interfaces;

public class SequenceModel implements java.io.Serializable
	{

		private long index;
		private String name;

		public SequenceModel()
		{
		}


		public SequenceModel(long index, String name)
		{
			setIndex(index);
			setName(name);
		}


		/**
		 * Copies field by field through the setters, so a null copy throws NullPointerException.
		 */
		public SequenceModel(SequenceModel copy)
		{
			setIndex(copy.getIndex());
			setName(copy.getName());
		}

		/**
			@return the primary key for mapping to a Sequence
		*/
		public String getPrimaryKey()
		{
			return getName();
		}

		public long getIndex()
		{
			return index;
		}


		public void setIndex(long index)
		{
			this.index = index;
		}


		public String getName()
		{
			return name;
		}


		public void setName(String name)
		{
			this.name = name;
		}

		public String toString()
		{
			StringBuffer stringRep = new StringBuffer();
			stringRep.append('{');
			stringRep.append("index" + '=' + getIndex() + " ");
			stringRep.append("name" + '=' + getName());
			stringRep.append('}');
			return stringRep.toString();
		}

		public boolean equals(Object other)
		{
			if(other instanceof SequenceModel)
			{
				SequenceModel that = (SequenceModel)other;
				boolean result = true;
				result = result && (this.index  ==  that.index);
				// Null-safe name comparison, where two null names count as equal.
				result = result && (this.name  ==  null?that.name == null:this.name.equals(that.name));
				return result;
			}
			else
			{
				return false;
			}
		}

		public int hashCode()
		{
			int hashCode = 17;
			// Folds the 64-bit index into an int by XORing its high and low halves, so index
			// 1L<<32 gives 1.
			hashCode = 37*hashCode + (int)(this.index ^(this.index >>> 32));
			// A null name adds 0, which keeps hashing consistent with equals treating null names
			// as equal.
			hashCode = 37*hashCode + (null != this.name?this.name.hashCode():0);
			return hashCode;
		}
	}
