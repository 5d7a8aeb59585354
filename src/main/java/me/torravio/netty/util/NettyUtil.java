package me.torravio.netty.util;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.serialization.ClassResolvers;

import java.security.KeyRep;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.torravio.netty.packet.AbstractPacket;

public class NettyUtil {

    // The classes that packets' fields hold beside strings and primitives (a public key is sent as a KeyRep)
    private static final List<Class<?>> PACKET_FIELD_CLASSES = Arrays.asList(byte[].class, UUID.class, KeyRep.class, KeyRep.Type.class, Enum.class);

    public static void write(ChannelHandlerContext ctx, AbstractPacket packet) {
        ctx.writeAndFlush(packet);
    }

    // Resolves only the classes that packets are made of for the ObjectDecoder, which would fall back to loading
    // any class on a ClassNotFoundException, so others are refused with a SecurityException
    public static Class<?> resolvePacketClass(String className) throws ClassNotFoundException {
        Class<?> clazz = ClassResolvers.cacheDisabled(null).resolve(className);
        if (AbstractPacket.class.isAssignableFrom(clazz) || PACKET_FIELD_CLASSES.contains(clazz))
            return clazz;
        throw new SecurityException("Not a packet class: " + className);
    }
}
