package pov.panoramic;

public class MipmapLegacyDescriptor {
}
