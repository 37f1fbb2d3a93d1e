// Stand-in for CC:Tweaked: a peripheral.
package dan200.computercraft.api.peripheral;

/**
 * A peripheral a computer attaches to.
 */
public interface IPeripheral {
    String getType();

    boolean equals(IPeripheral other);

    default void attach(IComputerAccess computer) {
    }

    default void detach(IComputerAccess computer) {
    }

    default Object getTarget() {
        return null;
    }
}
