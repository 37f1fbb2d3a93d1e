/*
 * Places a thin, horizontally facing monitor panel with a block entity that ticks only on the
 * server. Placing or removing one on the server schedules MonitorFormation, so neighbouring
 * modules re-form into screens. Using a module with a linked cassette swaps that cassette into the
 * origin module of its screen. With Vista loaded and an empty main hand, using a module ejects the
 * origin's cassette instead. Removing a module drops its own cassette.
 */
package ru.rennonor.monitors.monitor;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import ru.rennonor.monitors.compat.ModPresence;
import ru.rennonor.monitors.compat.vista.VistaCompat;

/**
 * One monitor module: a panel on the back of its block, facing the player who placed it.
 * Modules side by side are formed into screens by {@link MonitorFormation}.
 */
public class MonitorBlock extends Block implements EntityBlock {

    /**
     * Only the four horizontal directions; getStateForPlacement stores the opposite of the
     * direction the player faces, so a player looking north places a south-facing panel.
     */
    public static final DirectionProperty FACING = DirectionProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    /** The renderer's screen plane lies 2/16 in from the back, so the panel is that thick. */
    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.NORTH, box(0, 0, 14, 16, 16, 16),
            Direction.SOUTH, box(0, 0, 0, 16, 16, 2),
            Direction.WEST, box(14, 0, 0, 16, 16, 16),
            Direction.EAST, box(0, 0, 0, 2, 16, 16));

    /**
     * Tells the two registered variants apart; it decides the render shape.
     */
    private final boolean transparent;

    public MonitorBlock(Properties properties, boolean transparent) {
        super(properties);
        this.transparent = transparent;
        // NORTH is the default only until getStateForPlacement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public boolean isTransparent() {
        return transparent;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The transparent panel is drawn by MonitorRenderer, and only while its item is held.
        return transparent ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MonitorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Screens live on the server only; clients get their content through sync packets.
        return level.isClientSide ? null : (l, pos, s, be) -> MonitorBlockEntity.serverTick(l, pos, s, (MonitorBlockEntity) be);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        if (level instanceof ServerLevel server) {
            MonitorFormation.schedule(server, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // A block replaced by the same block, as on a state change alone, keeps its cassette and
        // its screen.
        if (level instanceof ServerLevel server && !state.is(newState.getBlock())) {
            // Drops the cassette at the block's centre before the block entity is gone.
            if (level.getBlockEntity(pos) instanceof MonitorBlockEntity be && !be.cassette().isEmpty()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, be.cassette());
            }
            // The rest of the screen re-forms, starting from each neighbour in the screen's plane.
            Direction right = MonitorFormation.right(state.getValue(FACING));
            // Only the four neighbours in the panel's plane are scheduled; the cells in front of
            // and behind the panel cannot belong to the same screen.
            for (Direction d : new Direction[]{right, right.getOpposite(), Direction.UP, Direction.DOWN}) {
                MonitorFormation.schedule(server, pos.relative(d));
            }
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Any other item falls through to the block's default interaction.
        if (!MonitorBlockEntity.isLinkedCassette(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the origin's cassette drives the screen, so it goes there whichever module is used.
        if (!level.isClientSide && origin(level, pos) instanceof MonitorBlockEntity origin) {
            // split(1) takes one cassette off the held stack, and whatever the origin held before
            // goes back to the player.
            give(player, origin.swapCassette(stack.split(1)));
            VistaCompat.playInsertSound(level, pos);
        }
        // The client reports success without changing anything; the swap itself happens on the
        // server.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Passes unless Vista is loaded, the main hand is empty, the origin is a monitor and it
        // holds a cassette.
        if (!ModPresence.VISTA || !player.getMainHandItem().isEmpty()
                || !(origin(level, pos) instanceof MonitorBlockEntity origin) || origin.cassette().isEmpty()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // Swapping in an empty stack takes the cassette out and hands it to the player.
            give(player, origin.swapCassette(ItemStack.EMPTY));
            VistaCompat.playEjectSound(level, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static BlockEntity origin(Level level, BlockPos pos) {
        // Gives null when this position holds no monitor entity; the origin's entity can be of any
        // type, so callers check it with instanceof.
        return level.getBlockEntity(pos) instanceof MonitorBlockEntity be ? level.getBlockEntity(be.originPos()) : null;
    }

    /** Into the inventory, or dropped at the player when it is full. */
    private static void give(Player player, ItemStack stack) {
        // An empty stack is skipped, and a stack the inventory refuses is dropped at the player
        // instead.
        if (!stack.isEmpty() && !player.addItem(stack)) {
            player.drop(stack, false);
        }
    }
}
