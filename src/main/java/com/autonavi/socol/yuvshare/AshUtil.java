package com.autonavi.socol.yuvshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.MemoryFile;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Finds the service behind an action and maps shared memory (ashmem) handed over as a descriptor.
 */
public class AshUtil {

	/**
	 * The explicit intent of the one service answering the action; null when none or several do.
	 */
	public static Intent getIntentByAction(String action, Context context) {
		List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(new Intent(action), 0);
		if (resolveInfos == null || resolveInfos.size() != 1) {
			return null;
		}
		ResolveInfo resolveInfo = resolveInfos.get(0);
		Intent intent = new Intent(action);
		intent.setComponent(new ComponentName(resolveInfo.serviceInfo.packageName, resolveInfo.serviceInfo.name));
		return intent;
	}

	/**
	 * A read-only MemoryFile over the given descriptor: a throwaway MemoryFile is closed and refitted
	 * by reflection, as Share.newMemoryFile does. From API 27 the whole region is mapped and length
	 * is not needed; before, length bytes are mapped.
	 */
	public static MemoryFile getAshByFileDescriptor(FileDescriptor fd, int length) throws Exception {
		MemoryFile memoryFile = new MemoryFile(null, 1);
		memoryFile.close();
		if (Build.VERSION.SDK_INT >= 27) {
			// From API 27 a MemoryFile holds a SharedMemory and its mapping.
			Class<?> sharedMemoryClass = Class.forName("android.os.SharedMemory");
			Constructor<?> constructor = sharedMemoryClass.getDeclaredConstructor(FileDescriptor.class);
			constructor.setAccessible(true);
			Object sharedMemory = constructor.newInstance(fd);
			Object mapping = invokeMethod(sharedMemory, sharedMemoryClass.getDeclaredMethod("mapReadOnly"));
			setField(memoryFile, "mSharedMemory", sharedMemory);
			setField(memoryFile, "mMapping", mapping);
		} else {
			// Earlier a MemoryFile holds the fd, the length and the native address (mode 1 = read).
			setField(memoryFile, "mFD", fd);
			setField(memoryFile, "mLength", length);
			Method mmap = MemoryFile.class.getDeclaredMethod("native_mmap", FileDescriptor.class, int.class, int.class);
			setField(memoryFile, "mAddress", invokeMethod(null, mmap, fd, length, 1));
		}
		return memoryFile;
	}

	/**
	 * Invokes a method that may be hidden; obj is null for a static method.
	 */
	public static Object invokeMethod(Object obj, Method method, Object... args) throws Exception {
		method.setAccessible(true);
		return method.invoke(obj, args);
	}

	private static void setField(Object obj, String name, Object value) throws Exception {
		Field field = obj.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(obj, value);
	}
}
