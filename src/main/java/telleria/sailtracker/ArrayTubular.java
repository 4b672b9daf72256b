package telleria.sailtracker;

import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A "tube" of fixed capacity: add puts an element at the end and, when full, drops the oldest.
 * Iteration goes from the oldest to the newest and fails fast (ConcurrentModificationException)
 * when the tube changes meanwhile. It is not synchronized.
 */
public class ArrayTubular<E> extends AbstractCollection<E> {

	private final Object[] elementos;
	private int primero = 0;
	private int tamano = 0;
	/**
	 * Own counter for the fail-fast check of this class's iterator.
	 */
	private int modCount = 0;

	public ArrayTubular(int capacidad) {
		elementos = new Object[capacidad];
	}

	@Override
	public boolean add(E e) {
		int capacidad = elementos.length;
		if (tamano < capacidad) {
			// While not full, the element goes in the slot after the newest. When full (for
			// example capacity 3, primero 0), it overwrites the oldest at 0 and primero moves to
			// 1.
			elementos[(primero + tamano) % capacidad] = e;
			tamano++;
		} else {
			elementos[primero] = e;
			primero = (primero + 1) % capacidad;
		}
		modCount++;
		return true;
	}

	@Override
	public int size() {
		return tamano;
	}

	@Override
	public void clear() {
		for (int i = 0; i < elementos.length; i++)
			elementos[i] = null;
		primero = 0;
		tamano = 0;
		modCount++;
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			private int i = 0;
			// The count when the iterator is made; any add or clear after that makes next throw.
			private final int esperado = modCount;

			public boolean hasNext() {
				return i < tamano;
			}

			@SuppressWarnings("unchecked")
			public E next() {
				if (modCount != esperado)
					throw new ConcurrentModificationException();
				if (i >= tamano)
					throw new NoSuchElementException();
				// i counts from the oldest; the modulo wraps past the end of the array.
				return (E) elementos[(primero + i++) % elementos.length];
			}
		};
	}
}
