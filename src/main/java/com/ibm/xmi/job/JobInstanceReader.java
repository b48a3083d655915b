package com.ibm.xmi.job;

import com.ibm.xmi.framework.Namespace;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

class JobInstanceReader
{
	// Set true if debug
	static boolean debug = System.getProperty("debug") != null;

	// Flag to indicate whether instances should be "emptied out" first, or left constructor initialized.
	static boolean initNulls = true;
	
	// Map of various map objects that have been created - needed to resolve entires subnodes of the object map.
	private static IdentityHashMap mapMap = new IdentityHashMap();	// by identity: maps still empty are all equal
	private static ArrayList collectionFields = new ArrayList();

	// Arrays need to be specially restored since some references will be "forward" undefined.
	private static ArrayList arrayInfos = new ArrayList();
	
	//-------------------------------------------------------------------------------------------------------------------
	// Create an instance of the object based on the provided info.
	static Object createInstance(String clsName, String label, String uuid, String id, String idref, Namespace ns)
	{
		if (debug) dbg(new String[]{"CR8ins", "clsName", clsName, "id", id, "idref", idref});
		if (idref != null) return null;
		if (clsName == null) return new Item();		// Create a dummy "item" if class info not given.
		
		if (ns != null) clsName = ns.getURI().substring(5) + "." +  clsName;	// Prepend the package using the namespace if provided.

		StringBuffer className = new StringBuffer(clsName);
		int size = getClassName(className);
		clsName = className.toString();

		try {
			if (clsName.endsWith("/job.Array"))
			{
				Object obj = new ArrayInfo();
				arrayInfos.add(obj);		// Add to list to fix up later after the graph has been constructed.
				return obj;
			}
			else if (clsName.equals("java.lang.Class")){
				return new ClassInfo();
			}
			else
			{
				Class cls = Class.forName(clsName);
				Object obj;
				if (cls.isArray())
				{
					obj = Array.newInstance(cls.getComponentType(), size);
				}
				else if (cls.getSuperclass() == Number.class ||
						 cls == Boolean.class ||
						 cls == Character.class)
				{
					obj = createWrapper(cls);
					if (obj == null)  return err("createInstance() - no wrapper for class: " + clsName, null);
				}
				else if (cls == String.class)
				{
					obj = new String();
				}
				else
				{
					obj = constructClass(cls);
					if (obj == null)  return null;
					if (initNulls && !(obj instanceof Collection)) initializeInstance(cls, obj);
				}
				Job.addStats(cls, obj, label, uuid);
				return obj;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	// Create wrapper if possible...
	static Object createWrapper(Class cls)
	{
		Object obj;
		if (cls == Boolean.class)
		{
			obj = new Boolean(false);
		}
		else if (cls == Character.class)
		{
			obj = new Character(' ');
		}
		else if (cls == Byte.class)
		{
			obj = new Byte((byte) 0);
		}
		else if (cls == Short.class)
		{
			obj = new Short((short) 0);
		}
		else if (cls == Integer.class)
		{
			obj = new Integer(0);
		}
		else if (cls == Long.class)
		{
			obj = new Long(0l);
		}
		else if (cls == Float.class)
		{
			obj = new Float(0.0f);
		}
		else if (cls == Double.class)
		{
			obj = new Double(0.0d);
		}
		else
		{
			obj = null;
		}
		return obj;
	}
	
	private static void dbg(String[] parts)
	{
		System.out.print("<<< " + parts[0] + " - ");
		for (int i = 1; i < parts.length; i += 2)
		{
			if (i > 1) System.out.print(", ");
			System.out.print(parts[i] + '=' + parts[i+1]);
		}
    	System.out.println();
	}
	
	private static Object err(String text, Exception e)
	{
		System.err.println("*** JobInstanceReader." + text);
		if (debug && e != null) e.printStackTrace();
		return null;
	}

	//=================================================================================================================================
	// Create an instance of a class.
	// First, tries for a no-arg constructor.  If not found, we'll use the first constructor avail with const-value arguments.
	//=================================================================================================================================
	private static Object constructClass(Class cls)
	{
		Constructor ctor; 
    	Class[] parms = new Class[] {};
    	Object[] args;
    	try {
    		ctor = cls.getDeclaredConstructor(parms);
    		args = new Object[] {};
    	}
    	catch (NoSuchMethodException e) {
    		ctor = cls.getDeclaredConstructors()[0];
    		parms = ctor.getParameterTypes();
    		int parmcnt = parms.length;
    		args = new Object[parmcnt];
    		for (int i = 0; i < parmcnt; i++)
    		{
    			Class p = parms[i];
    			if (p.isPrimitive())
    			{
    				if (p == boolean.class)
    					args[i] = new Boolean(false);
    				else if (p == byte.class)
    					args[i] = new Byte((byte) 0);
    				else if (p == char.class)
    					args[i] = new Character(' ');
    				else if (p == short.class)
    					args[i] = new Short((short) 0);
    				else if (p == int.class)
    					args[i] = new Integer(0);
    				else if (p == long.class)
    					args[i] = new Long(0l);
    				else if (p == float.class)
    					args[i] = new Float(0.0f);
    				else if (p == double.class)
    					args[i] = new Double(0.0d);
    				else
    					args[i] = null;
    			}
    			else
            		args[i] = null;
    		}
    	}
        ctor.setAccessible(true);	// Drop through visibility/security checks...
        Object obj = null;
        try {
        	obj = ctor.newInstance(args);
        }
        catch (InstantiationException e) {
			return err("constructClass() - Error trying to instantiate class: " + cls.getName() + " - " + e.getMessage(), e);
        }
        catch (Exception e) {
        	e.printStackTrace();
        }
		return obj;
	}

	// A couple of things that need to be done to the class name.
	static int getClassName(StringBuffer className)	// Modifies name to have $ instead of ".." and [ instead of "-" if it's an array.
	{
		String clsName = className.toString();
		int size = 0;

		int i;
		while((i = clsName.indexOf("..")) >= 0)
		{
			clsName = clsName.substring(0, i) + '$' + clsName.substring(i+2);
		}
		boolean isArray = clsName.startsWith("A-");
		if (isArray)
		{
			clsName = clsName.substring(1).replace('-', '[');
			i = clsName.lastIndexOf('[');
			size = Integer.parseInt(clsName.substring(i+1));
			clsName = clsName.substring(0, i);
			if (clsName.indexOf("[L") >= 0) clsName += ';';
		}
		className.replace(0, className.length(), clsName);
		return size;
	}

	//---------------------------------------------------------------------------------------------------------------------------
	// Empty out instance fields just created for specified object.  We do this because we will restore all contents
	// in order as if it was a deserialization, rather than relying on the constructor.
	//---------------------------------------------------------------------------------------------------------------------------
	static void initializeInstance(Class cls, Object obj)
	{
		// First, find ALL the fields of the superclasses as well
		while (cls != null)
		{
			Field[] fields = cls.getDeclaredFields();
			AccessibleObject.setAccessible(fields, true);	// Drop through private security checks...
			for (int i = 0; i < fields.length; i++)
			{
				Field field = fields[i];
				Class fldType = field.getType();
				if (!fldType.isPrimitive() && fldType != String.class)
				{
					int mod = field.getModifiers();
					if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) 
					{
						try 
						{
							field.set(obj, null);
						}
						catch (IllegalAccessException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			cls = cls.getSuperclass();
		}
	}	

	//---------------------------------------------------------------------------------------------------------------------------
	// Extract info about field from location node, and handle storing the value into an object field, array element, or dummy item
	// based on location node class type.  If it's an item node representing a forward reference of an array, it will be
	// deferred until later.
	//---------------------------------------------------------------------------------------------------------------------------
	static void setField(Object obj, Object prop, Object val)
	{
		if (debug) dbg(new String[]{"RESval - -"});
		setField(obj.getClass(), obj, (String) prop, val);
	}
	
	static Object setField(Class cls, Object obj, String name, Object val)
	{
		// We use ArrayInfo objects as value wrappers only for forward "fixed array" declarations.
		if (cls == ArrayInfo.class)
		{
			return setArrayInfo((ArrayInfo) obj, name, val);
		}
		// If we have a forward declared array, use the object allocated to the wrapper node!  (Because the array will be restored later...)
		if (val instanceof ArrayInfo) val = ((ArrayInfo) val).array;
		// If we have a forward declared class, use the class allocated to the wrapper node!
		if (val instanceof ClassInfo) val = ((ClassInfo) val).cls;
		// These are purely used as containers list items in arrays.
		if (val instanceof Item) return null;
		// Finally, if this is a classInfo node and we've found the class name, we can now find the "official" class.
		if ((obj instanceof ClassInfo) && name.equals("name"))
		{
			try 
			{
				((ClassInfo) obj).cls = Class.forName((String) val);
				if (((ClassInfo) obj).top) Job.topList2.add(((ClassInfo) obj).cls);
				return null;
			}
			catch (Exception e)
			{
				err("setField() - class Not Found: " + e.getMessage(), e);
			}
		}

		String value = val == null ? "null" : (val.getClass() == String.class ? (String) val : "<REF>");
		
		try {
			if (debug) dbg(new String[]{"SETfld", "cls", cls.getName(), "field", name, "val", value});
			if (debug) dbg(new String[]{"      ", "obj#", obj.hashCode() + ""});
			
			if (val == null) return name;

			if (name.equals("null--")) 				// For speed, contiguous nulls from the input file are collapsed to a single setNulls entry.
			{
				return setNulls(cls, obj, value);
			}
			else if (cls.isArray())
			{
				return setArray(cls, obj, name, val);
			}
			else if (obj instanceof Collection && name.equals("items"))
			{
				((Collection) obj).add(val);
				return null;
			}
			else
			{
				// Find the correct class if we have a fully qualified field name.
				int i;
				while ((i = name.indexOf("..")) >= 0)
				{
					name = name.substring(0, i) + '$' + name.substring(i+2);
				}
				if ((i = name.lastIndexOf('.')) >= 0) 
				{
					cls = Class.forName(name.substring(0, i));
					name = name.substring(i+1);
				}
				if (obj instanceof Map && name.equals("entries-"))
				{
					mapMap.put(obj, val);
					return null;
				}
				name = name.replace('-', '$');
				Field field = cls.getDeclaredField(name);
				// Final fields are left untouched, but for the value of a String or boxed value that createInstance made empty
				int mod = field.getModifiers();
				if (Modifier.isFinal(mod) && !cls.getName().startsWith("java.lang.")) return null;

				field.setAccessible(true);
				Class fldType = field.getType();
				if (cls == String.class)
				{
					// Deal with string by direct assignment if we can.
					field.set(obj, field.get(value));
					field = cls.getDeclaredField("coder");
					field.setAccessible(true);
					field.setByte(obj, field.getByte(value));
					return null;
				}
				else if (fldType == boolean.class)
				{
					field.setBoolean(obj, Boolean.valueOf(value).booleanValue());
					return null;
				}
				else if (fldType == byte.class)
				{
					field.setByte(obj, Byte.parseByte(value));
					return null;
				}
				else if (fldType == char.class)
				{
					field.setChar(obj, value.charAt(0));
					return null;
				}
				else if (fldType == short.class)
				{
					field.setShort(obj, Short.parseShort(value));
					return null;
				}
				else if (fldType == int.class)
				{
					field.setInt(obj, Integer.parseInt(value));
					return null;
				}
				else if (fldType == long.class)
				{
					field.setLong(obj, Long.parseLong(value));
					return null;
				}
				else if (fldType == float.class)
				{
					field.setFloat(obj, Float.parseFloat(value));
					return null;
				}
				else if (fldType == double.class)
				{
					field.setDouble(obj, Double.parseDouble(value));
					return null;
				}
				else if (fldType == Class.class)
				{
					field.set(obj, Class.forName(value));
					return null;
				}
				else if (Collection.class.isAssignableFrom(fldType) && val.getClass().isArray())
				{
					Object inst = fldType.newInstance();
					FieldInfo fi = new FieldInfo();
					fi.field = field;
					fi.obj = obj;
					fi.val = val;
					fi.inst = inst;
					collectionFields.add(fi);
					return null;
				}
				else					// Reference being set to (possibly forward) reference... 
				{
					field.set(obj, val);
					return null;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			err("setField() - class Not Found: " + e.getMessage(), e);
			return null;
		}
		catch (NoSuchFieldException e) 
		{
			err("setField() - field: " + name + " not found in class: " + cls.getName() + " - " + e.getMessage(), e);
			return null;
		}
		catch (IllegalAccessException e)
		{
			err("setField() - NO ACCESS: " + name + " - " + e.getMessage(), e);
			return null;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			return null;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------
	// Set an array info field.  Some child nodes are being handled before the parent node, so we can fill in the array as we go.
	//-----------------------------------------------------------------------------------------------------------------------------
	static Object setArrayInfo(ArrayInfo obj, String name, Object val)
	{
		if (name.equals("type"))
			obj.type = val.toString();
		else if (name.equals("size"))
			obj.size = Integer.parseInt(val.toString());
		else if (name.equals("items"))
			obj.items = val.toString();
		else if (name.equals("item"))
			obj.itemList.add(val);
		if ((obj.array == null) && obj.type != null && obj.size != -1)
		{
			try 
			{
				Class cls = Class.forName(obj.type);
				obj.array = Array.newInstance(cls.getComponentType(), obj.size);
				if (obj.top) Job.topList2.add(obj.array);
				Job.addStats(cls, obj.array, null, null);
			}
			catch (Exception e)
			{
				System.out.println("Error creating array...");
				e.printStackTrace();
			}
		}
		if ((obj.array != null) && obj.items != null)
		{
			setArray(obj.array.getClass(), obj.array, "dummy", obj.items);
		}
		return null;
	}

	static void restoreMaps()
	{
		Iterator iter = mapMap.keySet().iterator();
		try
		{
			ArrayList list = (ArrayList) Job.classObjMap.get(Object[].class);		 
			while (iter.hasNext())
			{
				Map map = (Map) iter.next();
				Object[] entries = (Object[]) mapMap.get(map);
				for (int i = 0; i < entries.length; i+=2)
				{
					map.put(entries[i], entries[i+1]);
				}
				iter.remove();				// Remove the map from the map
				list.remove(entries);		// Remove the array from the Job's global list
			}
			if (list != null && list.size() == 0)
			{
				Job.classObjMap.remove(Object[].class);
			}
			mapMap.clear();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	static void restoreCollections()
	{
		Iterator i = collectionFields.iterator();
		while (i.hasNext())
		{
			FieldInfo fi = (FieldInfo) i.next();
			((Collection) fi.inst).addAll(Arrays.asList((Object[]) fi.val));
			try 
			{
				fi.field.set(fi.obj, fi.inst);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		collectionFields.clear();
	}
	
	static void restoreArrays()
	{
		Iterator i = arrayInfos.iterator();
		while (i.hasNext())
		{
			ArrayInfo info = (ArrayInfo) i.next();
			Iterator itemIter = info.itemList.iterator();
			while (itemIter.hasNext())
			{
				Item item = (Item) itemIter.next();
				if (item.value != null)
					Array.set(info.array, item.index, item.value);
				else
					Array.set(info.array, item.index, item.ref);
			}
		}
		arrayInfos.clear();
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Store the specified "dummy" field (item from the Location Map) into an array as an element.
	//-------------------------------------------------------------------------------------------------------------------
	static Object setArray(Class cls, Object obj, String name, Object val)
	{
		cls = cls.getComponentType();
		if (cls.isPrimitive())			// We need to convert a string to the base type before setting the element...
		{
			StringTokenizer tk = new StringTokenizer((String) val);
			int len = Array.getLength(obj);
			if (cls == boolean.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setBoolean(obj, i, Boolean.valueOf(tk.nextToken()).booleanValue());
				}
		    }
			else if (cls == byte.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setByte(obj, i, Byte.parseByte(tk.nextToken()));
				}
		    }
			else if (cls == char.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setChar(obj, i, ((String) val).charAt(i));
				}
		    }
			else if(cls == short.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setShort(obj, i, Short.parseShort(tk.nextToken()));
				}
		    }
			else if(cls == int.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setInt(obj, i, Integer.parseInt(tk.nextToken()));
				}
		    }
			else if(cls == long.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setLong(obj, i, Long.parseLong(tk.nextToken()));
				}
		    }
			else if(cls == float.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setFloat(obj, i, Float.parseFloat(tk.nextToken()));
				}
		    }
			else if(cls == double.class)
			{
				for (int i = 0; i < len; i++)
				{
					Array.setDouble(obj, i, Double.parseDouble(tk.nextToken()));
				}
		    }
		}
		else							// Otherwise, it's a reference, and we can handle it as a normal field...
		{
			int i = name.lastIndexOf('.');	// Extract any qualified context from item name...
			if (i >= 0) name = name.substring(i+1);
			name = name.substring(1);
			i = Integer.parseInt(name);
			Array.set(obj, i, val);
		}
		return null;
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Set specified fields to null, handling objects and arrays depending on which is specified.
	//-------------------------------------------------------------------------------------------------------------------
	static Object setNulls(Class cls, Object obj, String value)
	{
		StringTokenizer tk = new StringTokenizer(value);
		String name = null;
		boolean isArray = cls.isArray();
		try {
			if (isArray)
			{
				while (tk.hasMoreTokens())
				{
					name = tk.nextToken();
					int i = name.indexOf('-');	// A "from-to" token denotes a range of indices.
					if (i >= 0)
					{
						int from = Integer.parseInt(name.substring(0, i));
						int to = Integer.parseInt(name.substring(i+1));
						for (i = from; i <= to; i++)
							Array.set(obj, i, null);
					}
					else
					{
						i = Integer.parseInt(name);
						Array.set(obj, i, null);
					}
				}
			}
			else		// Not an array...
			{
				while (tk.hasMoreTokens())
				{
					name = tk.nextToken();
					int i;
					if ((i = name.lastIndexOf('.')) >= 0) 
					{
						cls = Class.forName(name.substring(0, i));
						name = name.substring(i+1);
					}
					name = name.replace('-', '$');
					Field field = cls.getDeclaredField(name);
					field.setAccessible(true);
					field.set(obj, null);
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			err("setField() - class Not Found: " + e.getMessage(), e);
		}
		catch (NoSuchFieldException e)
		{
			err("setField() - field: " + name + " not found in class: " + cls.getName() + " - " + e.getMessage(), e);
		}
		catch (IllegalAccessException e)
		{
			err("setField() - NO ACCESS: " + name + " - " + e.getMessage(), e);
    	}
		return null;
	}
	
	public static class ClassInfo
	{
		public boolean top  = false;
		public Class cls;
	}

	public static class ArrayInfo
	{
		public boolean top = false;
		public Object array;
		public ArrayList itemList = new ArrayList();
		String items;
		String type;
		int size = -1;
	}
	
	public static class FieldInfo
	{
		public Field field;
		public Object obj;
		public Object val;
		public Object inst;
	}
}
