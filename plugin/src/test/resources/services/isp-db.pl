#!/usr/bin/perl
# Writes the ISP database the services tests serve, in MaxMind DB format, with Debian's
# libmaxmind-db-writer-perl, from a text list of networks and ISP names ("<network> <name>" a line,
# "#" for comments). Each record carries the name as as_name, the field the plugin reads. The plugin
# takes no database under 1 MiB, so a filler record on a documentation network brings the file past it.
# Usage: perl isp-db.pl <list> <out.mmdb>
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my ($list, $out) = @ARGV;
die "usage: $0 <list> <out.mmdb>\n" unless $out;
my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version               => 4,
    record_size              => 24,
    database_type            => 'FoxGate-Test-ISP',
    description              => { en => 'ISP names for the FoxGate services tests' },
    map_key_type_callback    => sub { 'utf8_string' },
    remove_reserved_networks => 0,
);
open my $in, '<:encoding(UTF-8)', $list or die "$list: $!\n";
while (<$in>) {
    next if /^\s*(#|$)/;
    my ($net, $name) = /^\s*(\S+)\s+(.+?)\s*$/ or die "$list: bad line: $_";
    $tree->insert_network($net, { as_name => $name });
}
$tree->insert_network('192.0.2.0/24', { as_name => 'Filler', filler => 'x' x (1024 * 1024) });
open my $fh, '>:raw', $out or die "$out: $!\n";
$tree->write_tree($fh);
close $fh or die "$out: $!\n";
