"""Big-endian byte packing shared by the resource modules (negative values wrap)."""


def u8(v):
    return bytes([v & 0xff])


def u16(v):
    return bytes([v >> 8 & 0xff, v & 0xff])


def s32(v):
    return (v & 0xffffffff).to_bytes(4, 'big')
