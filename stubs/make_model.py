#!/usr/bin/env python3
"""Writes src/main/res/raw/nip_full_iter_70000.caffemodel, the weights of nip_full_mobile.prototxt.

The trained weights can't be had: this small model of the same format stands in. The net averages
each colour channel of the window (pixels in [0, 1], BGR) and one inner product turns the averages
into two classes, with weights set by hand so that class 1's probability rises with red over blue:
about 0.99 for a skin-coloured window, 0.08 for a grey one. Run from the project's root.
"""
import struct


def varint(n):
    out = b''
    while n > 0x7f:
        out += bytes([n & 0x7f | 0x80])
        n >>= 7
    return out + bytes([n])


def field(number, data):  # a length-delimited field
    return varint(number << 3 | 2) + varint(len(data)) + data


def blob(shape, values):  # BlobProto: shape (7) of packed dims (1), packed float data (5)
    dims = field(1, b''.join(varint(d) for d in shape))
    return field(7, dims) + field(5, struct.pack('<%df' % len(values), *values))


# InnerProduct weights, one row per class over the channels B, G, R, then the two biases.
weights = blob([2, 3], [0, 0, 0,
                        -20, 0, 20])
biases = blob([2], [0, -2.5])
layer = field(1, b'fc') + field(2, b'InnerProduct') + field(7, weights) + field(7, biases)
with open('src/main/res/raw/nip_full_iter_70000.caffemodel', 'wb') as f:
    f.write(field(1, b'nip_full_mobile') + field(100, layer))
