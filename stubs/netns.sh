#!/bin/bash
# Makes four network namespaces, ipdoor1 to ipdoor4, on one LAN (a bridge, ipdoor-br), with
# private addresses 10.77.0.1 to 10.77.0.4 and a multicast route: devices on one machine. The
# first three have Ethernet, eth0 (a door station's or wall monitor's link); ipdoor4 has Wi-Fi,
# wlan0 (a phone's). They share one hosts file, the LAN's name service, where the start registers
# each device's name. 'stubs/netns.sh down' removes them.
set -e
if [ "$1" = down ]; then
  for n in 1 2 3 4; do
    ip netns del ipdoor$n 2>/dev/null || true
    rm -rf /etc/netns/ipdoor$n
  done
  ip link del ipdoor-br 2>/dev/null || true
  exit 0
fi
ip link add ipdoor-br type bridge mcast_snooping 0
ip link set ipdoor-br up
mkdir -p /etc/netns/ipdoor1
printf '127.0.0.1 localhost\n' > /etc/netns/ipdoor1/hosts
for n in 1 2 3 4; do
  dev=$([ $n = 4 ] && echo wlan0 || echo eth0)
  mkdir -p /etc/netns/ipdoor$n
  [ $n = 1 ] || ln -f /etc/netns/ipdoor1/hosts /etc/netns/ipdoor$n/hosts
  ip netns add ipdoor$n
  ip link add ipdoor-$n type veth peer name ipdoor-${n}d
  ip link set ipdoor-$n master ipdoor-br up
  ip link set ipdoor-${n}d netns ipdoor$n
  ip -n ipdoor$n link set ipdoor-${n}d name $dev
  ip -n ipdoor$n addr add 10.77.0.$n/24 dev $dev
  ip -n ipdoor$n link set $dev up
  ip -n ipdoor$n link set lo up
  ip -n ipdoor$n route add 224.0.0.0/4 dev $dev
done
