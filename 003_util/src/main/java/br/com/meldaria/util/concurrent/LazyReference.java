package br.com.meldaria.util.concurrent;

/**
 * Referência criada sob demanda: create() roda uma única vez e todos os chamadores de get()
 * recebem a mesma instância.
 */
public abstract class LazyReference<T> {

	private final Class<T> type;

	private volatile T value;

	public LazyReference(Class<T> type) {
		this.type = type;
	}

	protected abstract T create() throws Exception;

	public T get() {
		T result = value;
		if (result == null) {
			synchronized (this) {
				result = value;
				if (result == null) {
					try {
						result = create();
					} catch (Exception e) {
						throw new IllegalStateException("Não foi possível criar " + type.getName(), e);
					}
					value = result;
				}
			}
		}
		return result;
	}
}
