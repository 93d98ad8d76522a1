package pe.com.zalmerix.certisat.domain;

/**
 * Wraps a value or the error that stopped it, so a stream can hand either to its observers.
 */
public class Resource<T> {

    public enum Status { SUCCESS, ERROR }

    /**
     * On SUCCESS, throwable is null; on ERROR, data is null.
     */
    public final Status status;
    public final T data;
    public final Throwable throwable;

    private Resource(Status status, T data, Throwable throwable) {
        this.status = status;
        this.data = data;
        this.throwable = throwable;
    }

    /**
     * data may itself be null, so tell the two apart by status, not by data.
     */
    public static <T> Resource<T> success(T data) {
        return new Resource<>(Status.SUCCESS, data, null);
    }

    public static <T> Resource<T> error(Throwable throwable) {
        return new Resource<>(Status.ERROR, null, throwable);
    }
}
