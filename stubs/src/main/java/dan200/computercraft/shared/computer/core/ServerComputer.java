// Stand-in for CC:Tweaked: a computer that finds a peripheral beside it and calls its Lua functions by name.
package dan200.computercraft.shared.computer.core;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Attaches whatever peripheral the side's capability gives, records queued events as name-first
 * arrays, and calls the peripheral's LuaFunction methods by reflection, converting each argument
 * to its parameter type.
 */
public class ServerComputer implements IComputerAccess {
    /** Events queued to this computer, each as its name followed by its arguments. */
    public final List<Object[]> events = new ArrayList<>();
    private String side;
    private IPeripheral peripheral;

    /** Attaches the peripheral of the block at {@code pos}, seen from the given side, under that side's name. */
    public IPeripheral attach(Level level, BlockPos pos, Direction side) {
        peripheral = level.getCapability(PeripheralCapability.get(), pos, side);
        this.side = side.name().toLowerCase();
        if (peripheral != null) peripheral.attach(this);
        return peripheral;
    }

    public void detach() {
        peripheral.detach(this);
        peripheral = null;
    }

    @Override
    public void queueEvent(String event, Object... arguments) {
        Object[] e = new Object[arguments.length + 1];
        e[0] = event;
        System.arraycopy(arguments, 0, e, 1, arguments.length);
        events.add(e);
    }

    @Override
    public String getAttachmentName() {
        return side;
    }

    /** Calls a Lua function of the attached peripheral; numbers are given as Lua has them, as doubles. */
    public Object[] call(String name, Object... args) throws LuaException {
        for (Method m : peripheral.getClass().getMethods()) {
            LuaFunction f = m.getAnnotation(LuaFunction.class);
            if (f == null || !(f.value().length == 0 ? List.of(m.getName()) : Arrays.asList(f.value())).contains(name)) continue;
            Type[] types = m.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = convert(types[i], i < args.length ? args[i] : null, i + 1);
            }
            try {
                Object r = m.invoke(peripheral, values);
                return r == null ? new Object[0] : r instanceof Object[] a ? a : new Object[]{r};
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof LuaException le) throw le;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new LuaException("No such method " + name);
    }

    private static Object convert(Type type, Object v, int index) throws LuaException {
        if (type instanceof ParameterizedType p && p.getRawType() == Optional.class) {
            return v == null ? Optional.empty() : Optional.of(convert(p.getActualTypeArguments()[0], v, index));
        }
        Class<?> c = type instanceof ParameterizedType p ? (Class<?>) p.getRawType() : (Class<?>) type;
        if ((c == int.class || c == long.class) && v instanceof Number n) {
            double d = n.doubleValue();
            if (d != Math.floor(d) || Double.isInfinite(d)) throw new LuaException("bad argument #" + index + " (number has no integer representation)");
            return c == int.class ? (Object) (int) d : (Object) (long) d;
        }
        if ((c == double.class || c == Double.class) && v instanceof Number n) return n.doubleValue();
        if ((c == boolean.class && v instanceof Boolean) || (c == String.class && v instanceof String) || (c == Map.class && v instanceof Map)) {
            return v;
        }
        // The wording differs from CC:Tweaked, which reports "X expected, got Y" with Lua type
        // names.
        throw new LuaException("bad argument #" + index + " (expected " + c.getSimpleName() + ", got " + (v == null ? "nil" : v.getClass().getSimpleName()) + ")");
    }
}
